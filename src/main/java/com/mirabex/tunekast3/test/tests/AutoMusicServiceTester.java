/*
 * A SimpleTester that presents itself as the Android Auto test but has no test behaviour.
 * executeTest ignores every point, and prepareTestData returns each model unchanged, so the hooks
 * that consult it keep their normal data.
 */
package com.mirabex.tunekast3.test.tests;

import android.content.Context;

import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.utils.SimpleTester;

public class AutoMusicServiceTester extends SimpleTester {

   public AutoMusicServiceTester(TestingHelper helper, Context context) {
      // The context is accepted but not kept; only the helper is passed on to SimpleTester.
      super(helper);
   }

   @Override
   public String getName() {
      return "Android Auto Test";
   }

   @Override
   public String getDescription() {
      return "Test for Android Auto and AudioMusicServicce";
   }

   @Override
   public void executeTest(int testPoint, Object... args) {

   }

   @Override
   public Object prepareTestData(int testPoint, Object model, Object... args) {
      return model;
   }

   private boolean needReloadData() {
      return true;
   }
}
