/*
 * Fills SettingFragment's webService field by looking up the "/web/service" route through ARouter
 * and casting the result to WebService. The target passed to inject must be a SettingFragment, or
 * the cast throws ClassCastException.
 */
package com.calnefen.rydrawing.fragment;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

import com.calnefen.rydrawing.component.WebService;

public class SettingFragment$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    SettingFragment substitute = (SettingFragment)target;
    substitute.webService = (WebService) ARouter.getInstance().build("/web/service").navigation();
  }
}
