/*
 * Searches notes by name in the note database and by the handwriting recognition results of the
 * HwrService at /hwr/service, and merges both into one list.
 */
package com.calnefen.rydrawing.utils;

import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.RecoResult;

import hwr.HwrService;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：搜索笔记工具类
 */

public class NoteSearchUtils {

    /**
     * 按文件夹中的笔记名称搜索
     */
    public static final int SEARCH_BY_FOLDER = 0;
    /**
     * 按全部文本的笔记名称搜索
     */
    public static final int SEARCH_BY_TEXT = 1;
    public static final int SEARCH_BY_HANDWRITING = 2;
    public static final int SEARCH_ALL = 3;

    public static List<Note> searchNotes(String searchText, int byWhichWay, String parentUuid) {
        List<Note> notes = new ArrayList<>();

        // Text and handwriting modes match names across all notes, and folder mode only within
        // parentUuid. SEARCH_ALL skips the name search and relies on recognition results alone.
        if (byWhichWay == SEARCH_BY_TEXT || byWhichWay == SEARCH_BY_HANDWRITING) {
            List<Note> notesByName = NoteDbHelper.searchNotesByName(searchText);
            notes.addAll(notesByName);
        } else if (byWhichWay == SEARCH_BY_FOLDER) {
            List<Note> notesInCurrentDirectory = NoteDbHelper.searchNotesInParent(searchText, parentUuid);
            notes.addAll(notesInCurrentDirectory);
        }

        // Every mode except SEARCH_BY_HANDWRITING also adds recognition matches; without the
        // service there are none.
        if (byWhichWay != SEARCH_BY_HANDWRITING) {
            List<RecoResult> recoResultList = new ArrayList<>();
            HwrService hwrService = (HwrService) ARouter.getInstance()
                .build("/hwr/service")
                .navigation();
            if (hwrService != null) {
                recoResultList = hwrService.getRecoResults(searchText);
            }

            for (RecoResult recoResult : recoResultList) {
                String noteUuid = recoResult.getNoteUuid();
                Note note = NoteDbHelper.getNoteByUuid(noteUuid);
                // Notes with status 4 are left out.
                if (note != null && note.getStatus() != 4) {
                    if (byWhichWay == SEARCH_BY_FOLDER) {
                        // Folder mode keeps a note only if it sits under the same parent: an empty
                        // parent matches a null parentUuid, and otherwise the UUIDs must be equal.
                        if ((TextUtils.isEmpty(note.getParentUuid()) && parentUuid != null)
                            || (!TextUtils.isEmpty(note.getParentUuid()) && parentUuid == null)) {
                            continue;
                        } else if (!TextUtils.isEmpty(note.getParentUuid()) && !note.getParentUuid().equals(parentUuid)) {
                            continue;
                        }
                    }

                    // Repeats are not removed, so a note found both by name and by recognition
                    // appears twice.
                    notes.add(note);
                }
            }
        }

        return notes;
    }
}
