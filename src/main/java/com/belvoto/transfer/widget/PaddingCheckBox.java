/*
 * An ImageView that acts as a checkbox by keeping its checked state in the view's selected state,
 * so a selector drawable (R.drawable.checkbox by default) can show it. When clickable, each tap
 * flips that state and reports the new value to an optional listener. setChecked and toggle change
 * the state without notifying, and setCheckedNotify lets the caller choose.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;

import com.belvoto.R;

public class PaddingCheckBox extends ImageView implements View.OnClickListener, Checkable {

  public PaddingCheckBox(Context context) {
    this(context, null);
  }

  public PaddingCheckBox(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PaddingCheckBox(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Falls back to the bundled drawable only when the XML supplied none, so a src attribute wins.
    if (getDrawable() == null) {
      setImageResource(R.drawable.checkbox);
    }
    if (isClickable()) {
      setOnClickListener(this);
    }
  }

  @Override
  public void setClickable(boolean clickable) {
    super.setClickable(clickable);
    if (clickable) {
      setOnClickListener(this);
    }
  }

  @Override
  public void onClick(View v) {
    // The new state is the inverse of the current selection, and the listener receives it after it
    // has been applied.
    boolean checked = !isSelected();
    setSelected(checked);
    if (checkChangedListener != null) {
      checkChangedListener.onCheckChanged(checked);
    }
  }

  private OnCheckChangedListener checkChangedListener;

  public interface OnCheckChangedListener {
    void onCheckChanged(boolean checked);
  }

  public void setOnCheckChangedListener(OnCheckChangedListener listener) {
    checkChangedListener = listener;
  }

  @Override
  public boolean isChecked() {
    return isSelected();
  }

  @Override
  public void setChecked(boolean checked) {
    setSelected(checked);
  }

  public final void setCheckedNotify(boolean checked, boolean notify) {
    setSelected(checked);
    if (notify && checkChangedListener != null) {
      checkChangedListener.onCheckChanged(checked);
    }
  }

  @Override
  public void toggle() {
    setChecked(!isChecked());
  }
}
