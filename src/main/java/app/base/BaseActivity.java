/*
 * Builds each subclass screen on one full-size FrameLayout with the theme background color as its
 * content view. Subclasses get two hooks: onPreCreate runs before the framework's onCreate, and
 * onContentReady runs once root is in place.
 */
package app.base;

import config.Theme;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {

  protected FrameLayout root;

  protected void onPreCreate() {
      // do nothing 
  }

  protected void onContentReady() { 
      // do nothing
  }

  @Override
  protected void onCreate(Bundle b) {
    this.onPreCreate();
    super.onCreate(b);

    this.root = new FrameLayout(this);
    this.root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    this.root.setBackgroundColor(Theme.colors.background);

      this.setContentView(this.root);

    this.onContentReady();
  }

}
