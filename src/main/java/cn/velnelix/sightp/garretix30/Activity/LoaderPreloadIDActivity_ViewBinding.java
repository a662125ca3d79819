/*
 * Holds the activity's view fields and binds each one to a view found by resource id under a root
 * view, then clears them all on unbind. The one-argument constructor uses the window's decor view
 * as that root and passes it to the two-argument constructor, which does the lookups. Some fields
 * use plain findViewById and the rest use the typed optional lookup, so a missing id leaves that
 * field null rather than failing. unbind works once per binding: it nulls the target and every
 * bound field, and a second call throws.
 */
package cn.velnelix.sightp.garretix30.Activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.iflytek.aisched.R;

public class LoaderPreloadIDActivity_ViewBinding implements Unbinder
{
  /**
   * The activity whose fields were filled; unbind sets it to null, which is how a repeated unbind
   * is detected.
   */
  private LoaderPreloadIDActivity target;
  
  public LoaderPreloadIDActivity_ViewBinding(LoaderPreloadIDActivity activity)
  {
    // The decor view is the top of the window's view tree, so every id in the activity's layout
    // can be found under it.
    this(activity, activity.getWindow().getDecorView());
  }
  
  public LoaderPreloadIDActivity_ViewBinding(LoaderPreloadIDActivity activity, View view)
  {
    this.target = activity;
    activity.rl_rb_code = view.findViewById(R.id.rl_rb_code);
    // The text argument names the field and is used only in the error if the found view has
    // another type.
    activity.mTvLoading = Utils.findOptionalViewAsType(view, R.id.tv_loading, "field 'mTvLoading'", TextView.class);
    activity.mVoiceImageView = Utils.findOptionalViewAsType(view, R.id.iv_voice, "field 'mVoiceImageView'", ImageView.class);
    activity.mHelloBg = Utils.findOptionalViewAsType(view, R.id.bg_hello, "field 'mHelloBg'", ImageView.class);
    activity.mHelloView = view.findViewById(R.id.hello);
    activity.mResultBgHistory = Utils.findOptionalViewAsType(view, R.id.bg_result_history, "field 'mResultBgHistory'", ImageView.class);
    activity.mResultViewHistory = view.findViewById(R.id.layout_result_history);
    activity.mResultQuestionHistory = Utils.findOptionalViewAsType(view, R.id.tv_question_history, "field 'mResultQuestionHistory'", TextView.class);
    activity.mResultAnswerHistory = Utils.findOptionalViewAsType(view, R.id.tv_answer_history, "field 'mResultAnswerHistory'", TextView.class);
    activity.mResultView = view.findViewById(R.id.result);
    activity.mResultQuestion = Utils.findOptionalViewAsType(view, R.id.tv_question, "field 'mResultQuestion'", TextView.class);
    activity.mResultAnswer = Utils.findOptionalViewAsType(view, R.id.tv_answer, "field 'mResultAnswer'", TextView.class);
  }
  
  @Override
  public void unbind()
  {
    LoaderPreloadIDActivity boundActivity = this.target;
    // A second unbind, or an unbind after this one, ends here instead of clearing the fields
    // again.
    if (boundActivity == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // The target is cleared before the fields so this binding no longer points at the activity.
    this.target = null;
    boundActivity.rl_rb_code = null;
    boundActivity.mTvLoading = null;
    boundActivity.mVoiceImageView = null;
    boundActivity.mHelloBg = null;
    boundActivity.mHelloView = null;
    boundActivity.mResultBgHistory = null;
    boundActivity.mResultViewHistory = null;
    boundActivity.mResultQuestionHistory = null;
    boundActivity.mResultAnswerHistory = null;
    boundActivity.mResultView = null;
    boundActivity.mResultQuestion = null;
    boundActivity.mResultAnswer = null;
  }
}
