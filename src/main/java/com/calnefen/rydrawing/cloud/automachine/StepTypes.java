/*
 * Numbers the five step kinds, lists them in a fixed sequence in TYPE_ORDER, and builds a step
 * object for each number.
 */
package com.calnefen.rydrawing.cloud.automachine;

public interface StepTypes {

    int TYPE_CHECK_CAPACITY = 0;

    int TYPE_UPDATE_DEFAULT_CATEGORY = 1;

    int TYPE_CHECK_CLOUD_NEW_DATA = 2;

    int TYPE_SYNC_NOTES = 3;

    int TYPE_SYNC_USER_COLORS = 4;

    /**
     * Six entries over five types: user colors come first, and TYPE_CHECK_CAPACITY appears twice,
     * second and last.
     */
    int[] TYPE_ORDER = new int[]{
            TYPE_SYNC_USER_COLORS,
            TYPE_CHECK_CAPACITY,
            TYPE_UPDATE_DEFAULT_CATEGORY,
            TYPE_CHECK_CLOUD_NEW_DATA,
            TYPE_SYNC_NOTES,
            TYPE_CHECK_CAPACITY
    };

    class StepFactory {

        /**
         * Returns a new step bound to owner, or null for any number outside 0 to 4, so callers
         * must handle null.
         */
        public static StepInterface create(int type, CloudAutoMachine owner) {
            StepInterface step = null;

            switch (type) {
                case TYPE_CHECK_CAPACITY:
                    step = new CheckCapacityStep(owner);
                    break;
                case TYPE_UPDATE_DEFAULT_CATEGORY:
                    step = new UpdateDefaultCategoryStep(owner);
                    break;
                case TYPE_CHECK_CLOUD_NEW_DATA:
                    step = new CheckCloudNewDataStep(owner);
                    break;
                case TYPE_SYNC_NOTES:
                    step = new SyncNotesStep(owner);
                    break;
                case TYPE_SYNC_USER_COLORS:
                    step = new SyncUserColorsStep(owner);
                    break;
                default:
                    break;
            }

            return step;
        }
    }
}
