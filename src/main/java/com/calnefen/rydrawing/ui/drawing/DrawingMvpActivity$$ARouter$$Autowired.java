/*
 * Sets up the route-provided dependency of a DrawingMvpActivity. inject casts the target to that
 * activity and assigns its hwrService from whatever ARouter resolves at "/hwr/service"; any other
 * target type makes the cast throw.
 */
package com.calnefen.rydrawing.ui.drawing;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

import hwr.HwrService;

public class DrawingMvpActivity$$ARouter$$Autowired  implements ISyringe {

  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    DrawingMvpActivity substitute = (DrawingMvpActivity)target;
    substitute.hwrService = (HwrService)ARouter.getInstance().build("/hwr/service").navigation();
  }
}
