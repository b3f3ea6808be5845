/*
 * Wires the sign-in screen's views and click handlers to an ActivitySignIn instance. bind looks up
 * each view by id through the finder, casts it into the matching field, and attaches debounced
 * click listeners that call the activity's handler methods. unbind clears the same fields so the
 * activity stops holding view references.
 */
package com.tallavik.android.nabuutility.views.signin;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.tallavik.android.nabuutility.R;

/**
 * Each lookup uses findRequiredView, so a layout missing any of these ids fails during bind
 * instead of leaving a null field. The description string names the field or method that needed
 * the view.
 */
public class ActivitySignIn$$ViewBinder<T extends com.tallavik.android.nabuutility.views.signin.ActivitySignIn> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.etEmail, "field 'email'");
    target.email = (EditText) finder.castView(view, R.id.etEmail, "field 'email'");
    view = finder.findRequiredView(source, R.id.etPassword, "field 'password'");
    target.password = (EditText) finder.castView(view, R.id.etPassword, "field 'password'");
    // This one view fills the forgotPassword field and also gets a click listener. That is why its
    // description names both the field and the method.
    view = finder.findRequiredView(source, R.id.tvForgotPassword, "field 'forgotPassword' and method 'forgotPassword'");
    target.forgotPassword = (TextView) finder.castView(view, R.id.tvForgotPassword, "field 'forgotPassword'");
    // DebouncingOnClickListener passes clicks to doClick, so the handler runs in doClick and not
    // in onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.forgotPassword();
      }
    });
    view = finder.findRequiredView(source, R.id.btnSignIn, "field 'btnSignIn' and method 'signIn'");
    target.btnSignIn = (Button) finder.castView(view, R.id.btnSignIn, "field 'btnSignIn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.signIn();
      }
    });
    view = finder.findRequiredView(source, R.id.tvWeChatLinkText, "field 'tvWeChatLinkText'");
    target.tvWeChatLinkText = (TextView) finder.castView(view, R.id.tvWeChatLinkText, "field 'tvWeChatLinkText'");
    view = finder.findRequiredView(source, R.id.tvTitle, "field 'tvTitle'");
    target.tvTitle = (TextView) finder.castView(view, R.id.tvTitle, "field 'tvTitle'");
    view = finder.findRequiredView(source, R.id.llAlternative, "field 'llAlternativeLogin'");
    // No cast is needed here because llAlternativeLogin is declared as a plain View.
    target.llAlternativeLogin = view;
    // The WeChat button is only wired to a click handler and is not stored in a field. For that
    // reason unbind has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.btnWeChat, "method 'weChat'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.weChat();
      }
    });
  }

  /**
   * Nulls every field that bind assigned. Listeners stay attached to the views themselves.
   */
  @Override
  public void unbind(T target) {
    target.email = null;
    target.password = null;
    target.forgotPassword = null;
    target.btnSignIn = null;
    target.tvWeChatLinkText = null;
    target.tvTitle = null;
    target.llAlternativeLogin = null;
  }
}
