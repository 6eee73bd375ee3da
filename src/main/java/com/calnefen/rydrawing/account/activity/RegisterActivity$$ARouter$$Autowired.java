/*
 * Fills RegisterActivity's webService field through ARouter's "/web/service" route. Until inject
 * runs on the activity the field stays null, and the agreement links test for that.
 */
package com.calnefen.rydrawing.account.activity;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

import com.calnefen.rydrawing.component.WebService;

public class RegisterActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    // The cast throws ClassCastException if target is not a RegisterActivity.
    RegisterActivity substitute = (RegisterActivity)target;
    substitute.webService = (WebService) ARouter.getInstance().build("/web/service").navigation();
  }
}
