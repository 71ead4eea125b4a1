/*
 * Drives one view with a Rebound spring whose value moves between 0 and 1, mapping it on each
 * update to translation, scale or alpha according to the mode passed to the constructor. The start
 * methods post a runnable, after 500 ms or the given delay, that makes the view visible and sets
 * the spring's target: 1 for startAnimation, 0 for startAnimationScale. The revert methods set the
 * opposite target at once. Overloads taking an onAnimationEndListener store it and set
 * is_callback, and the listener runs when the spring rests at 0 or 1.
 */
package com.qualatix.hellowchat.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.view.View;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringChain;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.nineoldandroids.animation.ObjectAnimator;

public class AnimationHelper {
    /**
     * Mode codes, compared with == against the from value captured by the spring listener; any
     * other value makes the listener change nothing.
     */
    public static int FROM_TOP = 0;
    public static int FROM_LEFT = 1;
    public static int FROM_BOTTOM = 2;
    public static int FROM_RIGHT = 3;
    public static int SCALE_IN = 4;
    public static int SCALE_OUT =5;
    public static int FADE_IN = 6;
    public static int FADE_OUT = 7;
    Context context;
    View view;
    int screenHeight, screenwidth;
    Spring spring;
    onAnimationEndListener callback;
    private boolean is_callback;

    SpringChain springChain;

    public AnimationHelper(Context c, View v, int from) {
        this.context = c;
        // Resources.getSystem() gives the whole display's size in pixels, used as the slide
        // distance so the view starts fully off-screen.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        screenHeight = dm.heightPixels;
        screenwidth = dm.widthPixels;
        view = v;
        // create a system to manage our animations
        SpringSystem system = SpringSystem.create();

        // add a spring to the system
        spring = system.createSpring();
        // add listeners to the spring so that we can respond to changes
        setSpringListener(spring, from);

        // SCALE_IN targets 1 from construction; every other mode targets 0 until a start method is
        // called.
        if (from == SCALE_IN) {
            spring.setEndValue(1);
        } else {
            spring.setEndValue(0);
        }
    }

    public void startAnimation() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
                spring.setEndValue(1);
            }
        };
        // new Handler() binds to the calling thread's Looper, so these methods must be called on a
        // thread that has one, normally the main thread, where the runnable later runs.
        Handler h = new Handler();
        h.removeCallbacks(r);
        h.postDelayed(r, 500);

    }


    public void startAnimation(int miliseconds) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
                spring.setEndValue(1);
            }
        };
        Handler h = new Handler();
        h.removeCallbacks(r);
        h.postDelayed(r, miliseconds);

    }


    public void startAnimation(onAnimationEndListener callback) {
        // is_callback is cleared only by startAnimationScale() and the argument-free revert
        // methods; the plain startAnimation overloads leave an earlier callback in place.
        is_callback = true;
        this.callback = callback;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
                spring.setEndValue(1);
            }
        };
        Handler h = new Handler();
        h.removeCallbacks(r);
        h.postDelayed(r, 500);

    }

    public void startAnimationScale(onAnimationEndListener callback) {
        is_callback = true;
        this.callback = callback;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
                // Targets 0; for SCALE_IN, whose target was set to 1 at construction, this returns
                // the view to full scale.
                spring.setEndValue(0);
            }
        };
        Handler h = new Handler();
        h.removeCallbacks(r);
        h.postDelayed(r, 500);
    }

    public void startAnimationScale() {
        is_callback = false;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
                spring.setEndValue(0);
            }
        };
        Handler h = new Handler();
        h.removeCallbacks(r);
        h.postDelayed(r, 500);
    }

    public void revertAnimation(onAnimationEndListener callback) {
        is_callback = true;
        this.callback = callback;
        spring.setEndValue(0);
    }

    public void revertAnimationScale(onAnimationEndListener callback){
        is_callback = true;
        this.callback = callback;
        spring.setEndValue(1);
    }

    public void revertAnimation() {
        is_callback = false;
        spring.setEndValue(0);
    }

    public void revertAnimationScale(){
        is_callback = false;
        spring.setEndValue(1);
    }

    public Spring setSpringListener(Spring s, final int from) {
        s.addListener(new SimpleSpringListener() {

            @Override
            public void onSpringUpdate(Spring spring) {

                float value = (float) spring.getCurrentValue();
                // Maps value 0..1 to 1..0.5 for SCALE_IN and FADE_IN; for example value 0.4 gives
                // 0.8.
                float scaleProgress = 1f - (value * 0.5f);
                float barPosition;

                if (from == FROM_TOP) {
                    // Value 0 gives barPosition = screenHeight, so translationY is -screenHeight
                    // (above the screen); value 1 gives 0, the laid-out position.
                    barPosition = (float) SpringUtil.mapValueFromRangeToRange(value, 0.0, 1.0, screenHeight, 0.0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        view.setTranslationY(-barPosition);
                    } else {
                        // Below API 11 a View has no translation setters, so the property goes
                        // through NineOldAndroids' ObjectAnimator instead.
                        ObjectAnimator.ofFloat(view, "translationY", -barPosition, barPosition).start();
                    }
                } else if (from == FROM_LEFT) {
                    // The range is reversed, so value 0 gives screenwidth and translationX
                    // -screenwidth (off the left edge), and value 1 gives 0.
                    barPosition = (float) SpringUtil.mapValueFromRangeToRange(value, 1.0, 0.0, 0.0, screenwidth);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        view.setTranslationX(-barPosition);
                    } else {
                        ObjectAnimator.ofFloat(view, "translationX", -barPosition, barPosition).start();
                    }
                } else if (from == FROM_BOTTOM) {
                    // Value 0 gives -screenHeight, so translationY is +screenHeight (below the
                    // screen); value 1 brings it to 0.
                    barPosition = (float) SpringUtil.mapValueFromRangeToRange(value, 0.0, 1.0, -screenHeight, 0.0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        view.setTranslationY(-barPosition);
                    } else {
                        ObjectAnimator.ofFloat(view, "translationY", -barPosition, barPosition).start();
                    }
                } else if (from == FROM_RIGHT) {

                    // Value 0 gives translationX +screenwidth, off the right edge; value 1 gives
                    // 0.
                    barPosition = (float) SpringUtil.mapValueFromRangeToRange(value, 0.0, 1.0, -screenwidth, 0.0);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        view.setTranslationX(-barPosition);
                    } else {
                        ObjectAnimator.ofFloat(view, "translationX", -barPosition, barPosition).start();
                    }
                }else if(from == SCALE_IN){
                    ViewCompat.setScaleX(view, scaleProgress);
                    ViewCompat.setScaleY(view, scaleProgress);
                }else if(from == SCALE_OUT){

                    // 1 - value reaches 0, fully shrunk here or fully transparent for FADE_OUT,
                    // when value reaches 1.
                    ViewCompat.setScaleX(view, 1 - value);
                    ViewCompat.setScaleY(view, 1 - value);
                }
                else if(from == FADE_IN){
                    ViewCompat.setAlpha(view, scaleProgress);
                }else if(from == FADE_OUT){
                    ViewCompat.setAlpha(view, 1 - value);
                }


            }

            @Override
            public void onSpringAtRest(Spring spring) {
                super.onSpringAtRest(spring);
                // The listener runs only when the resting value equals exactly 1 or 0, and only if
                // a callback method set is_callback.
                if (spring.getCurrentValue() == 1) {
                    if (is_callback)
                        callback.onAnimationEnd();
                } else if (spring.getCurrentValue() == 0) {
                    if (is_callback)
                        callback.onAnimationEnd();
                }
            }

        });
        return s;
    }

    /**
     * Implemented by callers that must act once the spring comes to rest.
     */
    public interface onAnimationEndListener {
        public void onAnimationEnd();
    }


}
