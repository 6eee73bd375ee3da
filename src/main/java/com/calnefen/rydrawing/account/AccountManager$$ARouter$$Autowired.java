/*
 * Generated ARouter injector for AccountManager: inject() looks up the SerializationService, casts
 * the target to AccountManager and fills its noteService field from the "/note/service" route.
 */
package com.calnefen.rydrawing.account;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

import com.calnefen.rydrawing.component.NoteService;

public class AccountManager$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    AccountManager substitute = (AccountManager)target;
    substitute.noteService = (NoteService) ARouter.getInstance().build("/note/service").navigation();
  }
}
