/*
 * Gives each session its own copy of the eight DAO configurations and one DAO per entity type, all
 * bound to the same database. The constructor clones every DaoConfig from the master's map and
 * attaches a fresh identity scope of the requested type. It then builds each DAO on its clone and
 * registers it under its entity class, so the base session's generic methods can find it. clear()
 * empties those scopes without touching the database.
 */
package com.calnefen.rydrawing.dao;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.NotesUpdate;
import com.calnefen.rydrawing.model.RecoResult;
import com.calnefen.rydrawing.model.SearchHistoryItem;
import com.calnefen.rydrawing.model.StampListInfo;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * The DAOs of one open database, sharing its identity scope.
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * These clones are private to this session, and their identity scopes are what clear()
     * empties.
     */
    private final DaoConfig categoryDaoConfig;
    private final DaoConfig drawingPathDaoConfig;
    private final DaoConfig noteDaoConfig;
    private final DaoConfig notesUpdateDaoConfig;
    private final DaoConfig recoResultDaoConfig;
    private final DaoConfig searchHistoryItemDaoConfig;
    private final DaoConfig stampListInfoDaoConfig;
    private final DaoConfig userInfoDaoConfig;

    private final CategoryDao categoryDao;
    private final DrawingPathDao drawingPathDao;
    private final NoteDao noteDao;
    private final NotesUpdateDao notesUpdateDao;
    private final RecoResultDao recoResultDao;
    private final SearchHistoryItemDao searchHistoryItemDao;
    private final StampListInfoDao stampListInfoDao;
    private final UserInfoDao userInfoDao;

    /**
     * daoConfigMap must hold an entry for every DAO class used below, as DaoMaster's constructor
     * provides. A missing entry makes get return null and the clone call throw.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps the identity scope set up next out of the shared master config, so
        // entities cached in one session are not seen by another.
        categoryDaoConfig = daoConfigMap.get(CategoryDao.class).clone();
        // With IdentityScopeType.None no cache is created and each load builds a new entity.
        // Session caches entities by primary key.
        categoryDaoConfig.initIdentityScope(type);

        drawingPathDaoConfig = daoConfigMap.get(DrawingPathDao.class).clone();
        drawingPathDaoConfig.initIdentityScope(type);

        noteDaoConfig = daoConfigMap.get(NoteDao.class).clone();
        noteDaoConfig.initIdentityScope(type);

        notesUpdateDaoConfig = daoConfigMap.get(NotesUpdateDao.class).clone();
        notesUpdateDaoConfig.initIdentityScope(type);

        recoResultDaoConfig = daoConfigMap.get(RecoResultDao.class).clone();
        recoResultDaoConfig.initIdentityScope(type);

        searchHistoryItemDaoConfig = daoConfigMap.get(SearchHistoryItemDao.class).clone();
        searchHistoryItemDaoConfig.initIdentityScope(type);

        stampListInfoDaoConfig = daoConfigMap.get(StampListInfoDao.class).clone();
        stampListInfoDaoConfig.initIdentityScope(type);

        userInfoDaoConfig = daoConfigMap.get(UserInfoDao.class).clone();
        userInfoDaoConfig.initIdentityScope(type);

        // Each DAO takes its table and key handling from its own clone, so every config is
        // initialized before any DAO is constructed.
        categoryDao = new CategoryDao(categoryDaoConfig, this);
        drawingPathDao = new DrawingPathDao(drawingPathDaoConfig, this);
        noteDao = new NoteDao(noteDaoConfig, this);
        notesUpdateDao = new NotesUpdateDao(notesUpdateDaoConfig, this);
        recoResultDao = new RecoResultDao(recoResultDaoConfig, this);
        searchHistoryItemDao = new SearchHistoryItemDao(searchHistoryItemDaoConfig, this);
        stampListInfoDao = new StampListInfoDao(stampListInfoDaoConfig, this);
        userInfoDao = new UserInfoDao(userInfoDaoConfig, this);

        // Maps each entity class to its DAO for the base session's class-based calls such as
        // insert(entity) or load(Class, key). An entity class left out here has no DAO in those
        // calls.
        registerDao(Category.class, categoryDao);
        registerDao(DrawingPath.class, drawingPathDao);
        registerDao(Note.class, noteDao);
        registerDao(NotesUpdate.class, notesUpdateDao);
        registerDao(RecoResult.class, recoResultDao);
        registerDao(SearchHistoryItem.class, searchHistoryItemDao);
        registerDao(StampListInfo.class, stampListInfoDao);
        registerDao(UserInfo.class, userInfoDao);
    }

    /**
     * Drops cached entities only and leaves the stored rows untouched. Objects already handed out
     * stay usable, but later loads build new ones.
     */
    public void clear() {
        categoryDaoConfig.clearIdentityScope();
        drawingPathDaoConfig.clearIdentityScope();
        noteDaoConfig.clearIdentityScope();
        notesUpdateDaoConfig.clearIdentityScope();
        recoResultDaoConfig.clearIdentityScope();
        searchHistoryItemDaoConfig.clearIdentityScope();
        stampListInfoDaoConfig.clearIdentityScope();
        userInfoDaoConfig.clearIdentityScope();
    }

    /**
     * Each getter returns the single DAO built in the constructor, so repeated calls share the
     * same instance and identity scope.
     */
    public CategoryDao getCategoryDao() {
        return categoryDao;
    }

    public DrawingPathDao getDrawingPathDao() {
        return drawingPathDao;
    }

    public NoteDao getNoteDao() {
        return noteDao;
    }

    public NotesUpdateDao getNotesUpdateDao() {
        return notesUpdateDao;
    }

    public RecoResultDao getRecoResultDao() {
        return recoResultDao;
    }

    public SearchHistoryItemDao getSearchHistoryItemDao() {
        return searchHistoryItemDao;
    }

    public StampListInfoDao getStampListInfoDao() {
        return stampListInfoDao;
    }

    public UserInfoDao getUserInfoDao() {
        return userInfoDao;
    }

}
