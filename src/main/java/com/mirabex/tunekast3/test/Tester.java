package com.mirabex.tunekast3.test;

import android.view.View;

import com.axhive.utils.RunnableWithParams;

/**
 * Base interface for implementing tester.
 */
public interface Tester {

   /**
    * Set callback runnable for result notification.
    */
   void setListener(RunnableWithParams<Tester> listener);

   /**
    * Returns a status int that TesterStatus.toString and canContinue interpret.
    */
   int getStatus();

   String getResult();

   /**
    * Start test - after creation test not started manually (by someone)
    */
   void startTest();

   String getName();

   String getDescription();

   void setConfiguration(Object config);
   
   /**
    * Tester must be able to restore configuration after instance destroing when activity recreate (for example on rotate screen) 
    */
   Object getConfiguration();
   
   View createConfigurationView(Runnable propertiesChangedListener);
   
   /**
    * Returns the model to be used further on. The testers shown return model unchanged for points
    * they do not handle.
    */
   Object prepareTestData(int testPoint, Object model, Object... args);

   void executeTest(int testPoint, Object... args);
   
   void stopTest();
   
   public static class TesterStatus {

      /**
       * Test not starts
       */
      public static final int NOT_STARTED = 0;

      /**
       * Test still not complete
       */
      public static final int EXECUTE = 1;

      /**
       * Test complete successful
       */
      public static final int SUCCESSFUL = 2;

      /**
       * Test complete with error
       */
      public static final int FAIL = 3;

      /**
       * Any value outside 0 to 3 maps to "unknown".
       */
      public static String toString(int status) {
         String result = "unknown";
         switch (status) {

         case NOT_STARTED:
            result = "not started";
            break;

         case EXECUTE:
            result = "executing";
            break;

         case SUCCESSFUL:
            result = "successful";
            break;

         case FAIL:
            result = "fail";
            break;

         }
         return result;
      }

      /**
       * True only for NOT_STARTED and EXECUTE. SUCCESSFUL, FAIL and any unknown value all stop
       * continuation.
       */
      public static boolean canContinue(int status) {
         return status == EXECUTE || status == NOT_STARTED;
      }
   }

}
