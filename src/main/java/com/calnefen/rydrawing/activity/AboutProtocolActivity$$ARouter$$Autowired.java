/*
 * Fills AboutProtocolActivity's webService field by resolving the "/web/service" route through
 * ARouter. inject receives the target as Object and casts it to AboutProtocolActivity, so it fits
 * only that activity.
 */
package com.calnefen.rydrawing.activity;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

import com.calnefen.rydrawing.component.WebService;

public class AboutProtocolActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    AboutProtocolActivity substitute = (AboutProtocolActivity)target;
    substitute.webService = (WebService) ARouter.getInstance().build("/web/service").navigation();
  }
}
