package ir.dorrarel.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import app.webutil.ProgressAnimListener;

/** A thin bar: `progress` wide, or a moving segment while waiting. */
public class ProgressLine extends View {

  public float progress;
  public float phase;
  public ValueAnimator animator;
  public boolean waiting;
  public final Paint paint = new Paint();

  public ProgressLine(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint.setColor(0xFF1565C0);
  }

  /** Starts or stops the endless waiting animation. */
  public final void setWaiting(boolean on) {
    // Any animator, including a progress tween, is stopped first so only one drives the line.
    if (animator != null) animator.cancel();
    animator = null;
    waiting = on;
    if (on) {
      animator = ValueAnimator.ofFloat(0f, 1f);
      animator.setDuration(1200);
      // Repeats until setWaiting(false); detaching from the window also stops it.
      animator.setRepeatCount(ValueAnimator.INFINITE);
      animator.setInterpolator(new LinearInterpolator());
      animator.addUpdateListener(new ProgressAnimListener(this, 1));
      animator.start();
    }
    invalidate();
  }

  @Override
  public void onDetachedFromWindow() {
    // Stops the endless animator so it does not outlive the view.
    if (waiting) setWaiting(false);
    super.onDetachedFromWindow();
  }

  @Override
  public void onDraw(Canvas canvas) {
    float width = getWidth();
    if (waiting) {
      // A third of the width slides from beyond the left edge to the right edge.
      float left = (phase * 4f / 3f - 1f / 3f) * width;
      // With width 300: phase 0 draws -100..0, phase 0.25 draws 0..100, phase 1 draws 300..400.
      canvas.drawRect(left, 0, left + width / 3f, getHeight(), paint);
    } else {
      // progress is a fraction 0 to 1; 0.6 on a 300 px line draws 180 px.
      canvas.drawRect(0, 0, width * progress, getHeight(), paint);
    }
  }
}
