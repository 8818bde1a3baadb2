/*
 * Runs five kinds of recurring push-service jobs, each identified by a code from 0 to 4, and
 * schedules each one's next run with a growing or configured delay. setTaskAlarm builds a new task
 * for a code, keeps the step of any task already stored under that code, stores the new task in
 * place of the old one and arms its timer. When a timer is armed, rescheduleAlarm runs the
 * matching task and re-arms it only if execute returns true. Each task's getDelay moves its step
 * forward, so each call gives the next delay in its sequence. All public methods synchronize on
 * the single instance, which shares the task list and context.
 */
package com.cocos.push.service;

import android.content.Context;
import android.os.PowerManager;

import com.cocos.push.service.manager.ImageLoader;
import com.cocos.push.service.manager.Logger;
import com.cocos.push.service.manager.NetworkState;
import com.cocos.push.service.sync.AppSyncManager;

import java.util.ArrayList;
import java.util.Random;

public final class TimerManager {

    /**
     * Created once by getInstance, and keeps the context passed on the first call.
     */
    private static TimerManager instance;

    private Context context;

    /**
     * Holds at most one task per code: setTaskAlarm adds the new task and removes the old one
     * under the same code.
     */
    private ArrayList<TimerTask> tasks = new ArrayList<TimerTask>();

    private TimerManager(Context context) {
        this.context = context;
    }

    public static synchronized TimerManager getInstance(Context context) {
        if (instance == null) {
            instance = new TimerManager(context);
        }
        return instance;
    }

    /**
     * Returns false when the context is null or the lookup throws, so startAlarm then uses
     * scheduleAlarm instead of the handler.
     */
    private static boolean isScreenOn(Context context) {
        boolean isOn = false;
        try {
            if (context != null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                isOn = pm.isScreenOn();
            }
        } catch (Exception e) {

        }

        return isOn;
    }

    /**
     * Timer ids are MSG_EXECUTE_TIMER_BASE plus the code, so each code has its own handler
     * message. Any pending handler message for the code is removed first, so no more than one
     * stays queued. Delays of 180000 ms or more always go to PushMethod.scheduleAlarm. Shorter
     * ones use the handler only while the screen is on. For example, a 60000 ms delay with the
     * screen on is a handler message, while 300000 ms is always handed to scheduleAlarm.
     */
    private static void startAlarm(Context context, int timerCode, long timeOffsetMillis) {
        Logger.verbose("CCTimerManage.startAlarm() ThreadName=" + Thread.currentThread().getName() + ", timerCode=" + timerCode + ", time " + timeOffsetMillis);

        MainThreadHandler.getInstance().removeMessages(MessageExecutor.MSG_EXECUTE_TIMER_BASE + timerCode);

        if (timeOffsetMillis >= 3 * 60 * 1000) {
            PushMethod.scheduleAlarm(context, timerCode + MessageExecutor.MSG_EXECUTE_TIMER_BASE, timeOffsetMillis);
        } else {
            if (isScreenOn(context)) {
                MainThreadHandler.getInstance().sendEmptyMessageDelayed(timerCode + MessageExecutor.MSG_EXECUTE_TIMER_BASE, timeOffsetMillis);
            } else {
                PushMethod.scheduleAlarm(context, timerCode + MessageExecutor.MSG_EXECUTE_TIMER_BASE, timeOffsetMillis);
            }
        }
    }


    /**
     * A code of -1 is ignored, and codes outside 0 to 4 give no task and return early.
     */
    public synchronized final void setTaskAlarm(int timerCode) {
        if (timerCode == -1) {
            return;
        }

        TimerTask oldTask = null;
        if (tasks != null) {
            for (TimerTask task : tasks) {
                if (task.getCode() == timerCode) {
                    oldTask = task;
                    Logger.verbose("CCTimerManage.setTaskAlarm() remove task:find timerCode:" + timerCode);
                    break;
                }
            }
        }

        // The old step is carried into the new task, so calling this repeatedly for a code walks
        // its delay sequence. For ReportTask the first call takes step 0 to a 1000 ms delay, and
        // the next call takes step 1 to 3000 ms.
        int step = 0;
        if (oldTask != null) {
            step = oldTask.getStep();
        }

        TimerTask task = null;
        switch (timerCode) {
            case 0:
                task = new ReportTask(context, step);
                break;
            case 1:
                task = new PollTask(context, step);
                break;
            case 2:
                task = new HeartbeatTask(context, step);
                break;
            case 3:
                task = new BackoffTask(context, step);
                break;
            case 4:
                task = new SyncTask(context, step);
                break;
            default:
                task = null;
                break;
        }

        // The task classes here do not override equals, so contains compares by identity against
        // the freshly built task.
        if ((task == null) || (tasks == null) || (tasks.contains(task))) {
            Logger.verbose("CCTimerManage.setTaskAlarm() task is null : " + (task == null) + ", mTasks is null : " + (tasks == null)
                    + ", mTasks.contains(task) is " + (tasks != null && tasks.contains(task)));
            return;
        }

        try {

            // The new task is added before the old one is removed. Any exception is swallowed,
            // which can leave the list changed with no timer armed.
            tasks.add(task);
            if (oldTask != null) {
                tasks.remove(oldTask);
                Logger.verbose("CCTimerManage.setTaskAlarm() remove task timerCode:" + timerCode);
            }

            Logger.verbose("CCTimerManage.setTaskAlarm() add task timerCode:" + timerCode);

            // start timer
            long offset_time = task.getDelay();
            // A delay of zero or less stores the task but arms nothing.
            if (offset_time > 0) {
                startAlarm(context, task.getCode(), offset_time);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Only handler messages are removed here. Alarms passed to PushMethod.scheduleAlarm are not
     * touched by this method. Clearing the list means later setTaskAlarm calls start again from
     * step 0.
     */
    public synchronized final void cancelAlarm() {
        if (tasks != null) {
            for (TimerTask task : tasks) {
                if (task != null) {
                    int timerCode = task.getCode();
                    Logger.verbose("CCTimerManage.cancelAlarm() timerCode=" + timerCode);
                    MainThreadHandler.getInstance().removeMessages(timerCode + MessageExecutor.MSG_EXECUTE_TIMER_BASE);
                }
            }
            tasks.clear();
        }
    }

    /**
     * Does nothing when no stored task has the code. Among the tasks shown, only HeartbeatTask
     * returns true from execute, so it is the only one that re-arms itself here. The others run
     * once per setTaskAlarm call.
     */
    public synchronized final void rescheduleAlarm(int timerCode) {
        if (timerCode == -1) {
            return;
        }
        for (TimerTask task : tasks) {
            if (task.getCode() != timerCode) {
                continue;
            }

            if (task.execute()) {
                long offset_time = task.getDelay();
                if (offset_time > 0) {
                    startAlarm(context, task.getCode(), offset_time);
                }
            }

            break;
        }
    }

    /**
     * Code 0. Each run calls AppSyncManager.syncApps.
     */
    public final class ReportTask implements TimerTask {

        private int step = 0;

        private Context context = null;

        public ReportTask(Context context, int step) {
            this.context = context;
            this.step = step;
        }

        @Override
        public int getCode() {
            return 0;
        }

        @Override
        public int getStep() {
            return this.step;
        }

        /**
         * Steps go 0, 1, 3, 30, 60, and then stay at 300, so delays are 1 s, 3 s, 30 s, 60 s and
         * then 300 s. Any unlisted step value also jumps to 300.
         */
        @Override
        public long getDelay() {
            if (this.step == 0) {
                this.step = 1;
            } else if (this.step == 1) {
                this.step = 3;
            } else if (this.step == 3) {
                this.step = 30;
            } else if (this.step == 30) {
                this.step = 60;
            } else {
                this.step = 300;
            }
            return this.step * 1000;
        }
        @Override
        public boolean execute() {
            AppSyncManager.getInstance(context).syncApps();
            return false;
        }


    }


    /**
     * Code 1. The context argument is not stored.
     */
    public final class PollTask implements TimerTask {

        private int step = 0;

        public PollTask(Context context, int step) {
            this.step = step;
        }

        @Override
        public int getCode() {
            return 1;
        }

        @Override
        public int getStep() {
            return this.step;
        }

        /**
         * The first delay is a random 1 to 5 s, because nextInt(5) yields 0 to 4. Any step from 1
         * to 5 then becomes 10, followed by 15, 20, and 30 thereafter.
         */
        @Override
        public long getDelay() {
            if (this.step == 0) {
                this.step = (new Random().nextInt(5)) + 1;
            } else if (this.step > 0 && this.step <= 5) {
                this.step = 10;
            } else if (this.step == 10) {
                this.step = 15;
            } else if (this.step == 15) {
                this.step = 20;
            } else {
                this.step = 30;
            }
            return this.step * 1000;
        }

        @Override
        public boolean execute() {
            String connectState = NetworkState.getInstance().getNetworkType();
            // This is a reference comparison, so it only matches when getNetworkType returns the same
            // "none" literal instance.
            if (connectState != "none") {
                EventDispatcher.dispatch(new ServiceEvent(MessageExecutor.MSG_EXECUTE_MESSAGE_CONNECT_INIT));
            }

            return false;
        }


    }


    /**
     * Code 2. Its delay is a fixed configured interval, not a step sequence.
     */
    public final class HeartbeatTask implements TimerTask {

        private int step = 0;

        private Context context = null;

        public HeartbeatTask(Context context, int step) {
            this.context = context;
            this.step = step;
        }

        @Override
        public int getCode() {
            return 2;
        }

        @Override
        public int getStep() {
            return this.step;
        }

        /**
         * The step is never changed, so the carried-over step has no effect. The configured
         * interval is in seconds and is scaled to ms. An interval of zero or less leaves the
         * heartbeat unarmed.
         */
        @Override
        public long getDelay() {
            return ImageLoader.getConfig(context).getInterval() * 1000;
        }


        /**
         * Dispatches a package with type 1002 only when MessageExecutor.isReady(). It returns true
         * either way, so the heartbeat keeps re-arming while the executor is not ready.
         */
        @Override
        public boolean execute() {
            Logger.debug("send heart beat request.");
            if (MessageExecutor.isReady()) {
                PushPackage pm = new PushPackage(1002, null);
                EventDispatcher.dispatch(new ServiceEvent(MessageExecutor.MSG_EXECUTE_MESSAGE_CLIENT_MESSAGE, 0, 0, pm));
            }
            return true;
        }



    }


    /**
     * Code 4. Each run calls PushMethod.sendHeartbeat.
     */
    public final class SyncTask implements TimerTask {
        private int step = 0;

        public SyncTask(Context context, int step) {
            this.step = step;
        }

        @Override
        public int getCode() {
            return 4;
        }

        @Override
        public int getStep() {
            return this.step;
        }

        /**
         * Delays are a random 1 to 5 s at first, then 10, 20, and 60 s thereafter.
         */
        @Override
        public long getDelay() {
            if (this.step == 0) {
                this.step = (new Random().nextInt(5)) + 1;
            } else if (this.step > 0 && this.step <= 5) {
                this.step = 10;
            } else if (this.step == 10) {
                this.step = 20;
            } else if (this.step == 20) {
                this.step = 30;
            } else {
                this.step = 60;
            }
            return this.step * 1000;
        }

        @Override
        public boolean execute() {
            PushMethod.sendHeartbeat();
            return false;
        }

    }

    /**
     * Code 3. Each run calls PushMethod.registerApp with the stored context.
     */
    public final class BackoffTask implements TimerTask {
        private int step = 0;

        private Context context = null;

        public BackoffTask(Context context, int step) {
            this.context = context;
            this.step = step;
        }

        @Override
        public int getCode() {
            return 3;
        }

        @Override
        public int getStep() {
            return this.step;
        }

        /**
         * Delays are 1, 3, 5, 10 s, and then 30 s for every later step.
         */
        @Override
        public long getDelay() {
            if (this.step == 0) {
                this.step = 1;
            } else if (this.step == 1) {
                this.step = 3;
            } else if (this.step == 3) {
                this.step = 5;
            } else if (this.step == 5) {
                this.step = 10;
            } else {
                this.step = 30;
            }

            return this.step * 1000;
        }


        @Override
        public boolean execute() {
            PushMethod.registerApp(context);
            return false;
        }
    }

    /**
     * getDelay is expected to advance the task's step as a side effect. execute returns whether
     * rescheduleAlarm should arm the task again.
     */
    public interface TimerTask {

        int getCode();

        int getStep();

        long getDelay();

        boolean execute();
    }
}
