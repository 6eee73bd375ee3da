package com.calnefen.rydrawing.activity;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

import hwr.HwrService;

/**
 * Fills SalonActivity's mHwrService from the "/hwr/service" route; the cast throws if that route
 * yields anything other than HwrService.
 */
public class SalonActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    SalonActivity substitute = (SalonActivity)target;
    substitute.mHwrService = (HwrService) ARouter.getInstance().build("/hwr/service").navigation();
  }
}
