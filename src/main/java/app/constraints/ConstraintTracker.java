/*
 * Holds one shared constraint state and passes changes to a set of registered listeners. Adding
 * the first listener computes the initial state and starts tracking through the subclass hooks,
 * and removing the last listener stops it. A newly added listener gets the current state at once,
 * on the caller's thread. Later changes passed to setState are delivered on the task executor's
 * background thread. One lock guards both the listener set and the state.
 */
package app.constraints;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import androidx.work.Logger;
import androidx.work.impl.constraints.ConstraintListener;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

public abstract class ConstraintTracker {
    private static final String TAG = Logger.tagWithPrefix("ConstraintTracker");
    Object mCurrentState;
    protected final Context mContext;
    /**
     * A LinkedHashSet keeps listeners unique and in registration order, so a duplicate add is
     * ignored and delivery follows insertion order.
     */
    private final Set mListeners = new LinkedHashSet();
    private final Object mLock = new Object();
    protected final TaskExecutor mTaskExecutor;

    ConstraintTracker(Context context, TaskExecutor taskExecutor) {
        this.mContext = context.getApplicationContext();
        this.mTaskExecutor = taskExecutor;
    }

    public void addListener(ConstraintListener constraintListener) {
        synchronized (this.mLock) {
            // add returns false for a listener that is already present, so re-adding it neither
            // restarts tracking nor notifies it again.
            if (this.mListeners.add(constraintListener)) {
                // The first listener starts tracking and fixes the initial state
                if (this.mListeners.size() == 1) {
                    this.mCurrentState = computeInitialState();
                    Logger.get().debug(TAG, String.format("%s: initial state = %s", getClass().getSimpleName(), this.mCurrentState));
                    onTrackerStarted();
                }
                constraintListener.onConstraintChanged(this.mCurrentState);
            }
        }
    }

    public void removeListener(ConstraintListener constraintListener) {
        synchronized (this.mLock) {
            // Removing an unknown listener does nothing; only the removal that empties the set
            // calls onTrackerStopped.
            if (this.mListeners.remove(constraintListener)) {
                if (this.mListeners.isEmpty()) {
                    onTrackerStopped();
                }
            }
        }
    }

    public void setState(Object newState) {
        synchronized (this.mLock) {
            Object currentState = this.mCurrentState;
            // The reference check skips equals for the same object. A null current state with a
            // non-null new state always counts as a change, while null to null is skipped.
            if (currentState != newState) {
                if (currentState == null || !currentState.equals(newState)) {
                    this.mCurrentState = newState;
                    // Listeners are notified on the background executor with a snapshot of the set
                    final List<ConstraintListener> listeners = new ArrayList<ConstraintListener>(this.mListeners);
                    this.mTaskExecutor.getBackgroundExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            for (ConstraintListener listener : listeners) {
                                listener.onConstraintChanged(ConstraintTracker.this.mCurrentState);
                            }
                        }
                    });
                }
            }
        }
    }

    public abstract Object computeInitialState();

    public abstract void onTrackerStarted();

    public abstract void onTrackerStopped();
}
