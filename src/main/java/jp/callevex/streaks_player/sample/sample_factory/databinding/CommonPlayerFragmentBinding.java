/*
 * Data-binding view holder for the common_player_fragment layout, exposing each of its ID'd views
 * as a non-null final field. The static inflate and bind factories route through ViewDataBinding,
 * which builds the concrete subclass and fills these fields from the inflated or existing view
 * tree. The overloads without a component use DataBindingUtil's default component.
 */
package jp.callevex.streaks_player.sample.sample_factory.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import jp.melrovio.streaksplayer.widget.StreaksAspectRatioFrameLayout;
import jp.callevex.streaks_player.sample.sample_factory.R;

/**
 * The abstract base holds only the typed view references. A concrete subclass supplies the views
 * and the rebind logic.
 */
public abstract class CommonPlayerFragmentBinding extends ViewDataBinding {
  @NonNull
  public final Button backButton;

  @NonNull
  public final Group controllerGroup;

  @NonNull
  public final TextView currentTime;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView duration;

  @NonNull
  public final TextView messageView;

  @NonNull
  public final TextView name;

  @NonNull
  public final Button pauseButton;

  @NonNull
  public final Button playButton;

  @NonNull
  public final ContentLoadingProgressBar progressBar;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final View shutterView;

  @NonNull
  public final Button skipButton;

  @NonNull
  public final SurfaceView surfaceView;

  @NonNull
  public final StreaksAspectRatioFrameLayout videoFrame;

  /**
   * The view arguments arrive already cast, in the order the fields are declared. _localFieldCount
   * is the number of observable fields the subclass tracks.
   */
  protected CommonPlayerFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button backButton, Group controllerGroup, TextView currentTime, TextView description,
      TextView duration, TextView messageView, TextView name, Button pauseButton, Button playButton,
      ContentLoadingProgressBar progressBar, SeekBar seekBar, View shutterView, Button skipButton,
      SurfaceView surfaceView, StreaksAspectRatioFrameLayout videoFrame) {
    super(_bindingComponent, _root, _localFieldCount);
    this.backButton = backButton;
    this.controllerGroup = controllerGroup;
    this.currentTime = currentTime;
    this.description = description;
    this.duration = duration;
    this.messageView = messageView;
    this.name = name;
    this.pauseButton = pauseButton;
    this.playButton = playButton;
    this.progressBar = progressBar;
    this.seekBar = seekBar;
    this.shutterView = shutterView;
    this.skipButton = skipButton;
    this.surfaceView = surfaceView;
    this.videoFrame = videoFrame;
  }

  /**
   * Inflates R.layout.common_player_fragment. When attachToRoot is true the new view is added to
   * root, and root may be null only when attachToRoot is false.
   */
  @NonNull
  public static CommonPlayerFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Same as the overload above, but with a caller-supplied binding component instead of the
   * default.
   */
  @NonNull
  @Deprecated
  public static CommonPlayerFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<CommonPlayerFragmentBinding>inflateInternal(inflater, R.layout.common_player_fragment, root, attachToRoot, component);
  }

  /**
   * Inflates without a parent, so the caller must attach the returned root view itself.
   */
  @NonNull
  public static CommonPlayerFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CommonPlayerFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and attachToRoot false, so the layout's root layout params are not
    // resolved against a parent.
    return ViewDataBinding.<CommonPlayerFragmentBinding>inflateInternal(inflater, R.layout.common_player_fragment, null, false, component);
  }

  /**
   * Wraps a view that is already inflated from common_player_fragment instead of inflating a new
   * one.
   */
  public static CommonPlayerFragmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static CommonPlayerFragmentBinding bind(@NonNull View view, @Nullable Object component) {
    // ViewDataBinding.bind checks the view against the layout ID and builds the generated
    // subclass, which is then cast to this type.
    return (CommonPlayerFragmentBinding)bind(component, view, R.layout.common_player_fragment);
  }
}
