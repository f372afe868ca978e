package com.example.meshwardriver;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * ✅ SmoothValueAnimator - حركة سلسة للسيارة
 * 
 * مدة 2.5 ثانية + Interpolator animation = حركة أكثر نعومة
 */
public class SmoothValueAnimator {

    private ValueAnimator latAnimator;
    private ValueAnimator lngAnimator;
    private ValueAnimator rotationAnimator;

    private boolean isRunning = false;

    // Callback interface
    public interface AnimationCallback {
        void onProgress(LatLng position, float rotation);
        void onComplete();
    }

    /**
     * ✅ تحريك Marker من نقطة لأخرى مع دوران
     */
    public void animateMarker(
            Marker marker,
            LatLng from,
            LatLng to,
            int fromRotation,
            int toRotation,
            AnimationCallback callback) {

        // Starting a new move cancels the one in progress, so its onComplete is not called, only
        // onProgress stops.
        if (isRunning) {
            cancel();
        }

        isRunning = true;

        // ✅ مدة الحركة
        long duration = 2500L;

        // ✅ Interpolator للسلاسة
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

        // ✅ Animate Latitude
        latAnimator = ValueAnimator.ofFloat((float) from.latitude, (float) to.latitude);
        latAnimator.setDuration(duration);
        latAnimator.setInterpolator(interpolator);

        // ✅ Animate Longitude
        lngAnimator = ValueAnimator.ofFloat((float) from.longitude, (float) to.longitude);
        lngAnimator.setDuration(duration);
        lngAnimator.setInterpolator(interpolator);

        // ✅ Animate Rotation (أقصر طريق)
        int shortestRotation = calculateShortestRotation(fromRotation, toRotation);
        // The end value can fall outside 0..359, e.g. from 350 to 10 animates 350 to 370; callers
        // should accept or wrap it.
        rotationAnimator = ValueAnimator.ofInt(fromRotation, fromRotation + shortestRotation);
        rotationAnimator.setDuration(duration);
        // Rotation turns at a constant rate while the position eases in and out.
        rotationAnimator.setInterpolator(new LinearInterpolator());

        // ✅ Update Listener
        latAnimator.addUpdateListener(animation -> {
            float lat = (float) latAnimator.getAnimatedValue();
            float lng = (float) lngAnimator.getAnimatedValue();
            // ofInt animator yields Integer values
            float rotation = (int) rotationAnimator.getAnimatedValue();

            if (callback != null) {
                callback.onProgress(new LatLng(lat, lng), rotation);
            }
        });

        // ✅ Animation Listener
        latAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // cancel() has cleared isRunning already: only a move that ran to its end completes
                boolean finished = isRunning;
                isRunning = false;
                if (finished && callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isRunning = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // ✅ Start all animations together (latitude last: its first update reads the other two)
        lngAnimator.start();
        rotationAnimator.start();
        latAnimator.start();
    }

    /**
     * ✅ حساب أقصر طريق للدوران (مثلاً من 350 لـ 10 = +20 وليس -340)
     */
    private int calculateShortestRotation(int from, int to) {
        // Java's % keeps the sign of the dividend, so diff lies in -359..359 before folding into
        // -180..180; e.g. 10 - 350 = -340 becomes +20.
        int diff = (to - from) % 360;
        if (diff > 180) {
            diff -= 360;
        } else if (diff < -180) {
            diff += 360;
        }
        return diff;
    }

    /**
     * ✅ إلغاء الحركة الحالية
     */
    public void cancel() {
        if (latAnimator != null) {
            latAnimator.cancel();
        }
        if (lngAnimator != null) {
            lngAnimator.cancel();
        }
        if (rotationAnimator != null) {
            rotationAnimator.cancel();
        }
        isRunning = false;
    }
}
