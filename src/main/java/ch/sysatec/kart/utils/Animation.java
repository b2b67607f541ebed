/*
 * Runs a timed sequence of steps against a kart on an Android Handler, built through a fluent
 * Builder. Each step does its work and then posts the call that advances to the next step, so
 * control passes from processNextStep to a step and back through the handler queue rather than
 * through a loop. The running flag, step index and loop flag are shared state: run, loop and
 * cancel reset them and clear pending handler callbacks, and each queued advance checks the
 * running flag before acting. ExclusiveRunner keeps at most one animation active by cancelling the
 * previous one before starting another.
 */
package ch.sysatec.kart.utils;

import android.os.Handler;

import ch.sysatec.kart.Kart;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class Animation {
    private final Kart kart;

    /**
     * A step does its own work and must end by scheduling processNextStep on the animation's
     * handler, or the sequence stalls at that step.
     */
    private interface Step {
        void process(Animation animation);
    }

    private static class WaitStep implements Step {
        private final int delay;

        WaitStep(int delay) {
            this.delay = delay;
        }

        @Override
        public void process(final Animation animation) {
            // Posting with a delay instead of sleeping keeps the handler's thread free; wait(500),
            // for example, advances about 500 ms later.
            animation.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animation.processNextStep();
                }
            }, delay);
        }
    }

    private static class ContinueStep implements Step {
        @Override
        public void process(final Animation animation) {
            // Advancing through the handler queue instead of calling processNextStep directly
            // keeps a long chain of steps from nesting calls on the stack.
            animation.handler.post(new Runnable() {
                @Override
                public void run() {
                    animation.processNextStep();
                }
            });
        }
    }

    private static class ControlLedStep extends ContinueStep {
        private final int index;
        private final boolean state;

        ControlLedStep(int index, boolean state) {
            this.index = index;
            this.state = state;
        }

        @Override
        public void process(final Animation animation) {
            // A failure to set the LED is only logged, so the animation still moves on to the next
            // step.
            try {
                animation.kart.setLed(this.index, this.state);
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.process(animation);
        }
    }

    private static class CustomStep extends ContinueStep {
        private final Runnable action;

        CustomStep(Runnable action) {
            this.action = action;
        }

        @Override
        public void process(Animation animation) {
            // An exception from the action is logged and does not stop the sequence.
            try {
                this.action.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.process(animation);
        }
    }

    private static class WaitUntilStep extends ContinueStep {
        private final Callable<Boolean> condition;

        /**
         * Milliseconds between condition checks; until(condition) without an interval uses 100.
         */
        private final int pollInterval;

        WaitUntilStep(Callable<Boolean> condition, int pollInterval) {
            this.condition = condition;
            this.pollInterval = pollInterval;
        }
        @Override
        public void process(final Animation animation) {
            try {
                boolean result = this.condition.call();
                if (result) {
                    super.process(animation);
                } else {
                    // The condition is checked again after pollInterval ms; repeatCurrentStep()
                    // does nothing once the animation is no longer running.
                    animation.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            animation.repeatCurrentStep();
                        }
                    }, this.pollInterval);
                }
            } catch (Exception e) {
                // A failing condition is logged and the animation continues, as other steps do.
                e.printStackTrace();
                super.process(animation);
            }
        }
    }

    // Animation members
    private final Handler handler = new Handler();
    private final List<Step> steps = new ArrayList<Step>();
    /**
     * Index of the next step to process; processNextStep increments it before running a step, so
     * it is one past the step in progress.
     */
    private int currentStepIndex = 0;
    /**
     * Checked by each posted advance, so a chain stops once this is false.
     */
    private boolean isRunning = false;
    /**
     * When true, reaching the end wraps the index back to 0 instead of stopping.
     */
    private boolean loop = false;

    // Implementation
    private Animation(Kart kart) {
        this.kart = kart;
    }

    private void addStep(Step step) {
        this.steps.add(step);
    }

    private void repeatCurrentStep() {
        // currentStepIndex already points past the step being processed
        if (this.isRunning)
            steps.get(currentStepIndex - 1).process(this);
    }

    private void processNextStep() {
        if (!isRunning)
            return;

        // With three steps the index is 3 after the last one runs; if loop is set it resets to 0
        // and starts over, otherwise the animation ends.
        if (currentStepIndex < steps.size())
            steps.get(currentStepIndex++).process(this);
        else if (loop) {
            currentStepIndex = 0;
            processNextStep();
        }
        else
            isRunning = false;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void run() {
        // Restarting a running animation first drops its pending callbacks so the old chain cannot
        // advance alongside the new one.
        if (isRunning)
            handler.removeCallbacksAndMessages(null);

        currentStepIndex = 0;
        isRunning = true;
        loop = false;

        processNextStep();
    }

    /**
     * Same as run but with the loop flag set, so the sequence repeats until cancel is called.
     */
    public void loop() {
        if (isRunning)
            handler.removeCallbacksAndMessages(null);

        currentStepIndex = 0;
        isRunning = true;
        loop = true;

        processNextStep();
    }

    /**
     * A step already executing still finishes, but the advance it posts finds isRunning false and
     * does nothing.
     */
    public void cancel() {
        if (isRunning)
            handler.removeCallbacksAndMessages(null);

        currentStepIndex = 0;
        isRunning = false;
        loop = false;
    }

    // Builder
    public static class Builder {
        private Animation animationToConstruct;

        private Builder(Kart kart) {
            this.animationToConstruct = new Animation(kart);
        }

        public Builder ledOn(int index) {
            // Only indices 0 to 3 are accepted; anything else throws before a step is added.
            if (index >= 0 && index <= 3) {
                animationToConstruct.addStep(new ControlLedStep(index, true));
                return this;
            }
            throw new IndexOutOfBoundsException("LED index must be between 0..3");
        }

        public Builder ledOff(int index) {
            if (index >= 0 && index <= 3) {
                animationToConstruct.addStep(new ControlLedStep(index, false));
                return this;
            }
            throw new IndexOutOfBoundsException("LED index must be between 0..3");
        }

        public Builder wait(int milliseconds) {
            animationToConstruct.addStep(new WaitStep(milliseconds));

            return this;
        }

        public Builder perform(Runnable action) {
            animationToConstruct.addStep(new CustomStep(action));

            return this;
        }

        public Builder until(Callable<Boolean> condition) {
            animationToConstruct.addStep(new WaitUntilStep(condition, 100));

            return this;
        }

        public Builder until(Callable<Boolean> condition, int pollInterval) {
            animationToConstruct.addStep(new WaitUntilStep(condition, pollInterval));

            return this;
        }

        public Animation build() {
            // Hands out the built animation and starts a fresh one for the same kart, so further
            // builder calls do not change an animation already returned.
            Animation animation = animationToConstruct;
            animationToConstruct = new Animation(animation.kart);
            return animation;
        }
    }

    /**
     * Factory named like the nested class, so callers write Animation.Builder(kart) to get a
     * builder.
     */
    public static Builder Builder(Kart kart) {
        return new Builder(kart);
    }

    // Animation Running Helper
    public static class ExclusiveRunner {
        /**
         * The animation this runner started last, or null before first use and after cancel.
         */
        private Animation animation = null;

        public void run(Animation animation) {
            // Cancelling the previous animation first keeps two sequences from running at the same
            // time.
            if (this.animation != null)
                this.animation.cancel();

            this.animation = animation;
            this.animation.run();
        }

        public void loop(Animation animation) {
            if (this.animation != null)
                this.animation.cancel();

            this.animation = animation;
            this.animation.loop();
        }

        public void cancel() {
            if (this.animation != null) {
                this.animation.cancel();
                this.animation = null;
            }
        }
    }

}
