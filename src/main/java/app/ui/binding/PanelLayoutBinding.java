/*
 * Wraps one inflated panel layout whose root is a LinearLayout and holds typed references to its
 * required child views, so callers reach buttons, text views, images, barriers, plain views, a
 * NestedScrollView and nested ConstraintLayouts through final fields instead of repeated id
 * lookups. Control runs from either inflate overload, which inflates
 * AppResources.Layouts.panel_layout and optionally attaches it to a parent, into bind, which looks
 * up each field's id under the root in a fixed order. bind either hands all found views to the
 * private constructor or stops at the first absent id and throws a NullPointerException naming
 * that id's resource. The resulting object keeps no state beyond these references, and getRoot
 * returns the layout's top view.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import com.galsario.streamer.AppResources;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Implements ViewBinding so code written against any binding can call getRoot on it. An instance
 * exists only after bind has found the view for every field, because the constructor is private
 * and the single place that calls it is the return at the end of bind.
 */
public final class PanelLayoutBinding implements ViewBinding {
  /**
   * Top view of the inflated layout. It is typed as LinearLayout because bind casts its root
   * argument to that type before construction. It is private and reached only through getRoot,
   * unlike the child fields, which are public.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field from here on holds a view found under the root by the AppResources.Ids entry
   * of the same name. All are final and assigned once in the constructor from lookups on the one
   * rootView given to bind, so they always belong to the same inflated hierarchy as getRoot.
   */
  @NonNull
  public final Button button1;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final ImageView imageView1;

  @NonNull
  public final Button button2;

  @NonNull
  public final Button button3;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final Button button4;

  @NonNull
  public final Button button5;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final Button button6;

  @NonNull
  public final TextView textView4;

  @NonNull
  public final Button button7;

  @NonNull
  public final Button button8;

  @NonNull
  public final Button button9;

  @NonNull
  public final TextView textView5;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final TextView textView6;

  /**
   * Barrier fields hold ConstraintLayout helper views. They are required like every other field,
   * so a layout that drops any one barrier id makes bind throw just as a missing button would.
   */
  @NonNull
  public final Barrier barrier1;

  @NonNull
  public final Barrier barrier2;

  @NonNull
  public final Barrier barrier3;

  @NonNull
  public final Barrier barrier4;

  @NonNull
  public final Barrier barrier5;

  @NonNull
  public final Barrier barrier6;

  @NonNull
  public final Barrier barrier7;

  @NonNull
  public final Barrier barrier8;

  @NonNull
  public final Barrier barrier9;

  @NonNull
  public final Barrier barrier10;

  @NonNull
  public final Barrier barrier11;

  @NonNull
  public final Button button10;

  @NonNull
  public final TextView textView7;

  @NonNull
  public final ImageView imageView3;

  @NonNull
  public final Button button11;

  @NonNull
  public final TextView textView8;

  /**
   * The NestedScrollView is looked up like any other child. bind checks only that a view with this
   * id exists somewhere under the root and has this type; it does not check how it nests with the
   * ConstraintLayout fields.
   */
  @NonNull
  public final NestedScrollView scrollView;

  /**
   * ConstraintLayout fields are containers found by id like the rest. Their own children are bound
   * through separate fields, not through these references.
   */
  @NonNull
  public final ConstraintLayout constraintLayout1;

  @NonNull
  public final TextView textView9;

  @NonNull
  public final Button button12;

  @NonNull
  public final TextView textView10;

  @NonNull
  public final Button button13;

  @NonNull
  public final TextView textView11;

  @NonNull
  public final ImageView imageView4;

  @NonNull
  public final TextView textView12;

  /**
   * Fields typed as plain View accept any view class for their id, so the type check made when
   * bind assigns its lookup result cannot fail for them; only a missing id can stop binding at
   * these entries.
   */
  @NonNull
  public final View view1;

  @NonNull
  public final View view2;

  @NonNull
  public final View view3;

  @NonNull
  public final View view4;

  @NonNull
  public final View view5;

  @NonNull
  public final View view6;

  @NonNull
  public final View view7;

  @NonNull
  public final View view8;

  @NonNull
  public final View view9;

  @NonNull
  public final View view10;

  @NonNull
  public final View view11;

  @NonNull
  public final View view12;

  @NonNull
  public final View view13;

  @NonNull
  public final View view14;

  @NonNull
  public final View view15;

  @NonNull
  public final Button button14;

  @NonNull
  public final TextView textView13;

  @NonNull
  public final ImageView imageView5;

  @NonNull
  public final TextView textView14;

  @NonNull
  public final Button button15;

  @NonNull
  public final TextView textView15;

  @NonNull
  public final ImageView imageView6;

  @NonNull
  public final TextView textView16;

  @NonNull
  public final TextView textView17;

  @NonNull
  public final ConstraintLayout constraintLayout2;

  @NonNull
  public final TextView textView18;

  @NonNull
  public final ImageView imageView7;

  @NonNull
  public final ImageView imageView8;

  @NonNull
  public final TextView textView19;

  @NonNull
  public final ImageView imageView9;

  @NonNull
  public final ConstraintLayout constraintLayout3;

  @NonNull
  public final TextView textView20;

  @NonNull
  public final Button button16;

  @NonNull
  public final TextView textView21;

  @NonNull
  public final Button button17;

  @NonNull
  public final TextView textView22;

  @NonNull
  public final TextView textView23;

  @NonNull
  public final ImageView imageView10;

  @NonNull
  public final Button button18;

  @NonNull
  public final TextView textView24;

  @NonNull
  public final ImageView imageView11;

  @NonNull
  public final TextView textView25;

  @NonNull
  public final TextView textView26;

  @NonNull
  public final ImageView imageView12;

  /**
   * Takes the root followed by each child in the same order as the fields are declared. The order
   * must match the argument list at the end of bind exactly. Many neighbouring parameters share a
   * type (runs of Button, TextView, Barrier and View), so a swapped pair would still compile but
   * would store the wrong view in a field.
   */
  private PanelLayoutBinding(@NonNull LinearLayout rootView, @NonNull Button button1,
      @NonNull TextView textView1, @NonNull ImageView imageView1, @NonNull Button button2,
      @NonNull Button button3, @NonNull TextView textView2, @NonNull Button button4,
      @NonNull Button button5, @NonNull TextView textView3, @NonNull Button button6,
      @NonNull TextView textView4, @NonNull Button button7, @NonNull Button button8,
      @NonNull Button button9, @NonNull TextView textView5, @NonNull ImageView imageView2,
      @NonNull TextView textView6, @NonNull Barrier barrier1, @NonNull Barrier barrier2,
      @NonNull Barrier barrier3, @NonNull Barrier barrier4, @NonNull Barrier barrier5,
      @NonNull Barrier barrier6, @NonNull Barrier barrier7, @NonNull Barrier barrier8,
      @NonNull Barrier barrier9, @NonNull Barrier barrier10, @NonNull Barrier barrier11,
      @NonNull Button button10, @NonNull TextView textView7, @NonNull ImageView imageView3,
      @NonNull Button button11, @NonNull TextView textView8, @NonNull NestedScrollView scrollView,
      @NonNull ConstraintLayout constraintLayout1, @NonNull TextView textView9,
      @NonNull Button button12, @NonNull TextView textView10, @NonNull Button button13,
      @NonNull TextView textView11, @NonNull ImageView imageView4, @NonNull TextView textView12,
      @NonNull View view1, @NonNull View view2, @NonNull View view3, @NonNull View view4,
      @NonNull View view5, @NonNull View view6, @NonNull View view7, @NonNull View view8,
      @NonNull View view9, @NonNull View view10, @NonNull View view11, @NonNull View view12,
      @NonNull View view13, @NonNull View view14, @NonNull View view15, @NonNull Button button14,
      @NonNull TextView textView13, @NonNull ImageView imageView5, @NonNull TextView textView14,
      @NonNull Button button15, @NonNull TextView textView15, @NonNull ImageView imageView6,
      @NonNull TextView textView16, @NonNull TextView textView17,
      @NonNull ConstraintLayout constraintLayout2, @NonNull TextView textView18,
      @NonNull ImageView imageView7, @NonNull ImageView imageView8, @NonNull TextView textView19,
      @NonNull ImageView imageView9, @NonNull ConstraintLayout constraintLayout3,
      @NonNull TextView textView20, @NonNull Button button16, @NonNull TextView textView21,
      @NonNull Button button17, @NonNull TextView textView22, @NonNull TextView textView23,
      @NonNull ImageView imageView10, @NonNull Button button18, @NonNull TextView textView24,
      @NonNull ImageView imageView11, @NonNull TextView textView25, @NonNull TextView textView26,
      @NonNull ImageView imageView12) {
    // Plain assignments with no checks of their own. The @NonNull promises on these fields rest on
    // bind having rejected every null lookup before calling here.
    this.rootView = rootView;
    this.button1 = button1;
    this.textView1 = textView1;
    this.imageView1 = imageView1;
    this.button2 = button2;
    this.button3 = button3;
    this.textView2 = textView2;
    this.button4 = button4;
    this.button5 = button5;
    this.textView3 = textView3;
    this.button6 = button6;
    this.textView4 = textView4;
    this.button7 = button7;
    this.button8 = button8;
    this.button9 = button9;
    this.textView5 = textView5;
    this.imageView2 = imageView2;
    this.textView6 = textView6;
    this.barrier1 = barrier1;
    this.barrier2 = barrier2;
    this.barrier3 = barrier3;
    this.barrier4 = barrier4;
    this.barrier5 = barrier5;
    this.barrier6 = barrier6;
    this.barrier7 = barrier7;
    this.barrier8 = barrier8;
    this.barrier9 = barrier9;
    this.barrier10 = barrier10;
    this.barrier11 = barrier11;
    this.button10 = button10;
    this.textView7 = textView7;
    this.imageView3 = imageView3;
    this.button11 = button11;
    this.textView8 = textView8;
    // Stored in the same slot order as the constructor parameters; keep this list, the parameter
    // list and the call in bind aligned when adding or removing a view.
    this.scrollView = scrollView;
    this.constraintLayout1 = constraintLayout1;
    this.textView9 = textView9;
    this.button12 = button12;
    this.textView10 = textView10;
    this.button13 = button13;
    this.textView11 = textView11;
    this.imageView4 = imageView4;
    this.textView12 = textView12;
    this.view1 = view1;
    this.view2 = view2;
    this.view3 = view3;
    this.view4 = view4;
    this.view5 = view5;
    this.view6 = view6;
    this.view7 = view7;
    this.view8 = view8;
    this.view9 = view9;
    this.view10 = view10;
    this.view11 = view11;
    this.view12 = view12;
    this.view13 = view13;
    this.view14 = view14;
    this.view15 = view15;
    this.button14 = button14;
    this.textView13 = textView13;
    this.imageView5 = imageView5;
    this.textView14 = textView14;
    this.button15 = button15;
    this.textView15 = textView15;
    this.imageView6 = imageView6;
    this.textView16 = textView16;
    this.textView17 = textView17;
    this.constraintLayout2 = constraintLayout2;
    this.textView18 = textView18;
    this.imageView7 = imageView7;
    this.imageView8 = imageView8;
    this.textView19 = textView19;
    this.imageView9 = imageView9;
    this.constraintLayout3 = constraintLayout3;
    this.textView20 = textView20;
    this.button16 = button16;
    this.textView21 = textView21;
    this.button17 = button17;
    this.textView22 = textView22;
    this.textView23 = textView23;
    this.imageView10 = imageView10;
    this.button18 = button18;
    this.textView24 = textView24;
    this.imageView11 = imageView11;
    this.textView25 = textView25;
    this.textView26 = textView26;
    this.imageView12 = imageView12;
  }

  /**
   * Returns the same LinearLayout on every call. The narrower return type lets callers use
   * LinearLayout methods on the root without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PanelLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere. The caller must add the returned root to a hierarchy or set it as content
    // itself.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the panel layout and binds it. parent may be null only when attachToParent is false,
   * because the attaching branch calls addView on parent.
   */
  @NonNull
  public static PanelLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attaching, so the inflater returns the panel's own root rather than
    // the parent. A non-null parent still lets the inflater create layout params for the root, and
    // attaching is done separately below.
    View root = inflater.inflate(AppResources.Layouts.panel_layout, parent, false);
    // Attaching here instead of in the inflater keeps root as the panel's top view that bind
    // expects. Had the inflater attached it, the returned view would be the parent, and the
    // LinearLayout cast in bind would then depend on the parent's type.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching, so if a required view is absent the exception is thrown with
    // the panel already added to the parent.
    return bind(root);
  }

  /**
   * Accepts a root the caller inflated by other means, as long as it is a LinearLayout that holds
   * a view for each required id with the expected type. Lookups run in field order and stop at the
   * first absent id, so later ids are not searched once one fails.
   */
  @NonNull
  public static PanelLayoutBinding bind(@NonNull View rootView) {
    // Every child is required; the first one not found is reported by its resource name.
    int id;
    // The labeled block lets any failed lookup jump past the constructor call straight to the
    // error code below. The block ends in a return, so control reaches the statements after it
    // only when a lookup came back null.
    missingId: {
      // id is reassigned before each lookup so that after a break it holds exactly the id that
      // returned null. The error message reads this variable, so without the reassignment it would
      // name a different view.
      id = AppResources.Ids.button1;
      // The declared type of the local fixes the generic result type, so a view that exists under
      // this id but is of another class raises ClassCastException at this assignment rather than
      // the missing-view exception.
      Button button1 = ViewBindings.findChildViewById(rootView, id);
      // Example: if the layout has button1 but lacks textView1, this check passes, the textView1
      // check breaks with id equal to AppResources.Ids.textView1, and none of the later lookups
      // run.
      if (button1 == null) {
        break missingId;
      }

      // Each following block repeats the same three steps: set id, look up under rootView, break
      // out on null.
      id = AppResources.Ids.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = AppResources.Ids.imageView1;
      ImageView imageView1 = ViewBindings.findChildViewById(rootView, id);
      if (imageView1 == null) {
        break missingId;
      }

      id = AppResources.Ids.button2;
      Button button2 = ViewBindings.findChildViewById(rootView, id);
      if (button2 == null) {
        break missingId;
      }

      id = AppResources.Ids.button3;
      Button button3 = ViewBindings.findChildViewById(rootView, id);
      if (button3 == null) {
        break missingId;
      }

      id = AppResources.Ids.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = AppResources.Ids.button4;
      Button button4 = ViewBindings.findChildViewById(rootView, id);
      if (button4 == null) {
        break missingId;
      }

      id = AppResources.Ids.button5;
      Button button5 = ViewBindings.findChildViewById(rootView, id);
      if (button5 == null) {
        break missingId;
      }

      id = AppResources.Ids.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = AppResources.Ids.button6;
      Button button6 = ViewBindings.findChildViewById(rootView, id);
      if (button6 == null) {
        break missingId;
      }

      id = AppResources.Ids.textView4;
      TextView textView4 = ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) {
        break missingId;
      }

      id = AppResources.Ids.button7;
      Button button7 = ViewBindings.findChildViewById(rootView, id);
      if (button7 == null) {
        break missingId;
      }

      id = AppResources.Ids.button8;
      Button button8 = ViewBindings.findChildViewById(rootView, id);
      if (button8 == null) {
        break missingId;
      }

      id = AppResources.Ids.button9;
      Button button9 = ViewBindings.findChildViewById(rootView, id);
      if (button9 == null) {
        break missingId;
      }

      id = AppResources.Ids.textView5;
      TextView textView5 = ViewBindings.findChildViewById(rootView, id);
      if (textView5 == null) {
        break missingId;
      }

      id = AppResources.Ids.imageView2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = AppResources.Ids.textView6;
      TextView textView6 = ViewBindings.findChildViewById(rootView, id);
      if (textView6 == null) {
        break missingId;
      }

      // Barrier lookups use the same pattern; a missing barrier ends binding with its own id in
      // the message.
      id = AppResources.Ids.barrier1;
      Barrier barrier1 = ViewBindings.findChildViewById(rootView, id);
      if (barrier1 == null) {
        break missingId;
      }

      id = AppResources.Ids.barrier2;
      Barrier barrier2 = ViewBindings.findChildViewById(rootView, id);
      if (barrier2 == null) {
        break missingId;
      }

      id = AppResources.Ids.barrier3;
      Barrier barrier3 = ViewBindings.findChildViewById(rootView, id);
      if (barrier3 == null) {
        break missingId;
      }

      id = AppResources.Ids.barrier4;
      Barrier barrier4 = ViewBindings.findChildViewById(rootView, id);
      if (barrier4 == null) {
        break missingId;
      }

      id = AppResources.Ids.barrier5;
      Barrier barrier5 = ViewBindings.findChildViewById(rootView, id);
      if (barrier5 == null) {
        break missingId;
      }

      id = AppResources.Ids.barrier6;
      Barrier barrier6 = ViewBindings.findChildViewById(rootView, id);
      if (barrier6 == null) {
        break missingId;
      }

      id = AppResources.Ids.barrier7;
      Barrier barrier7 = ViewBindings.findChildViewById(rootView, id);
      if (barrier7 == null) {
        break missingId;
      }

      id = AppResources.Ids.barrier8;
      Barrier barrier8 = ViewBindings.findChildViewById(rootView, id);
      if (barrier8 == null) {
        break missingId;
      }

      id = AppResources.Ids.barrier9;
      Barrier barrier9 = ViewBindings.findChildViewById(rootView, id);
      if (barrier9 == null) {
        break missingId;
      }

      id = AppResources.Ids.barrier10;
      Barrier barrier10 = ViewBindings.findChildViewById(rootView, id);
      if (barrier10 == null) {
        break missingId;
      }

      id = AppResources.Ids.barrier11;
      Barrier barrier11 = ViewBindings.findChildViewById(rootView, id);
      if (barrier11 == null) {
        break missingId;
      }

      id = AppResources.Ids.button10;
      Button button10 = ViewBindings.findChildViewById(rootView, id);
      if (button10 == null) {
        break missingId;
      }

      id = AppResources.Ids.textView7;
      TextView textView7 = ViewBindings.findChildViewById(rootView, id);
      if (textView7 == null) {
        break missingId;
      }

      id = AppResources.Ids.imageView3;
      ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
      if (imageView3 == null) {
        break missingId;
      }

      id = AppResources.Ids.button11;
      Button button11 = ViewBindings.findChildViewById(rootView, id);
      if (button11 == null) {
        break missingId;
      }

      id = AppResources.Ids.textView8;
      TextView textView8 = ViewBindings.findChildViewById(rootView, id);
      if (textView8 == null) {
        break missingId;
      }

      // A NestedScrollView found under this id but of another view class fails with
      // ClassCastException here, not with the missing-view message.
      id = AppResources.Ids.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      // Like the other container fields, this only has to exist under the root; its position in
      // the tree is not checked.
      id = AppResources.Ids.constraintLayout1;
      ConstraintLayout constraintLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout1 == null) {
        break missingId;
      }

      id = AppResources.Ids.textView9;
      TextView textView9 = ViewBindings.findChildViewById(rootView, id);
      if (textView9 == null) {
        break missingId;
      }

      id = AppResources.Ids.button12;
      Button button12 = ViewBindings.findChildViewById(rootView, id);
      if (button12 == null) {
        break missingId;
      }

      id = AppResources.Ids.textView10;
      TextView textView10 = ViewBindings.findChildViewById(rootView, id);
      if (textView10 == null) {
        break missingId;
      }

      id = AppResources.Ids.button13;
      Button button13 = ViewBindings.findChildViewById(rootView, id);
      if (button13 == null) {
        break missingId;
      }

      id = AppResources.Ids.textView11;
      TextView textView11 = ViewBindings.findChildViewById(rootView, id);
      if (textView11 == null) {
        break missingId;
      }

      id = AppResources.Ids.imageView4;
      ImageView imageView4 = ViewBindings.findChildViewById(rootView, id);
      if (imageView4 == null) {
        break missingId;
      }

      id = AppResources.Ids.textView12;
      TextView textView12 = ViewBindings.findChildViewById(rootView, id);
      if (textView12 == null) {
        break missingId;
      }

      // For the plain View fields a lookup can only fail by absence, never by type.
      id = AppResources.Ids.view1;
      View view1 = ViewBindings.findChildViewById(rootView, id);
      if (view1 == null) {
        break missingId;
      }

      id = AppResources.Ids.view2;
      View view2 = ViewBindings.findChildViewById(rootView, id);
      if (view2 == null) {
        break missingId;
      }

      id = AppResources.Ids.view3;
      View view3 = ViewBindings.findChildViewById(rootView, id);
      if (view3 == null) {
        break missingId;
      }

      id = AppResources.Ids.view4;
      View view4 = ViewBindings.findChildViewById(rootView, id);
      if (view4 == null) {
        break missingId;
      }

      id = AppResources.Ids.view5;
      View view5 = ViewBindings.findChildViewById(rootView, id);
      if (view5 == null) {
        break missingId;
      }

      id = AppResources.Ids.view6;
      View view6 = ViewBindings.findChildViewById(rootView, id);
      if (view6 == null) {
        break missingId;
      }

      id = AppResources.Ids.view7;
      View view7 = ViewBindings.findChildViewById(rootView, id);
      if (view7 == null) {
        break missingId;
      }

      id = AppResources.Ids.view8;
      View view8 = ViewBindings.findChildViewById(rootView, id);
      if (view8 == null) {
        break missingId;
      }

      id = AppResources.Ids.view9;
      View view9 = ViewBindings.findChildViewById(rootView, id);
      if (view9 == null) {
        break missingId;
      }

      id = AppResources.Ids.view10;
      View view10 = ViewBindings.findChildViewById(rootView, id);
      if (view10 == null) {
        break missingId;
      }

      id = AppResources.Ids.view11;
      View view11 = ViewBindings.findChildViewById(rootView, id);
      if (view11 == null) {
        break missingId;
      }

      id = AppResources.Ids.view12;
      View view12 = ViewBindings.findChildViewById(rootView, id);
      if (view12 == null) {
        break missingId;
      }

      id = AppResources.Ids.view13;
      View view13 = ViewBindings.findChildViewById(rootView, id);
      if (view13 == null) {
        break missingId;
      }

      id = AppResources.Ids.view14;
      View view14 = ViewBindings.findChildViewById(rootView, id);
      if (view14 == null) {
        break missingId;
      }

      id = AppResources.Ids.view15;
      View view15 = ViewBindings.findChildViewById(rootView, id);
      if (view15 == null) {
        break missingId;
      }

      // After the run of plain views, lookups return to typed buttons, text views and images,
      // which again fail on type as well as absence.
      id = AppResources.Ids.button14;
      Button button14 = ViewBindings.findChildViewById(rootView, id);
      if (button14 == null) {
        break missingId;
      }

      id = AppResources.Ids.textView13;
      TextView textView13 = ViewBindings.findChildViewById(rootView, id);
      if (textView13 == null) {
        break missingId;
      }

      id = AppResources.Ids.imageView5;
      ImageView imageView5 = ViewBindings.findChildViewById(rootView, id);
      if (imageView5 == null) {
        break missingId;
      }

      id = AppResources.Ids.textView14;
      TextView textView14 = ViewBindings.findChildViewById(rootView, id);
      if (textView14 == null) {
        break missingId;
      }

      id = AppResources.Ids.button15;
      Button button15 = ViewBindings.findChildViewById(rootView, id);
      if (button15 == null) {
        break missingId;
      }

      id = AppResources.Ids.textView15;
      TextView textView15 = ViewBindings.findChildViewById(rootView, id);
      if (textView15 == null) {
        break missingId;
      }

      id = AppResources.Ids.imageView6;
      ImageView imageView6 = ViewBindings.findChildViewById(rootView, id);
      if (imageView6 == null) {
        break missingId;
      }

      id = AppResources.Ids.textView16;
      TextView textView16 = ViewBindings.findChildViewById(rootView, id);
      if (textView16 == null) {
        break missingId;
      }

      id = AppResources.Ids.textView17;
      TextView textView17 = ViewBindings.findChildViewById(rootView, id);
      if (textView17 == null) {
        break missingId;
      }

      // The second ConstraintLayout is looked up in declaration order between text fields,
      // matching its place in the constructor parameters.
      id = AppResources.Ids.constraintLayout2;
      ConstraintLayout constraintLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout2 == null) {
        break missingId;
      }

      id = AppResources.Ids.textView18;
      TextView textView18 = ViewBindings.findChildViewById(rootView, id);
      if (textView18 == null) {
        break missingId;
      }

      id = AppResources.Ids.imageView7;
      ImageView imageView7 = ViewBindings.findChildViewById(rootView, id);
      if (imageView7 == null) {
        break missingId;
      }

      id = AppResources.Ids.imageView8;
      ImageView imageView8 = ViewBindings.findChildViewById(rootView, id);
      if (imageView8 == null) {
        break missingId;
      }

      id = AppResources.Ids.textView19;
      TextView textView19 = ViewBindings.findChildViewById(rootView, id);
      if (textView19 == null) {
        break missingId;
      }

      id = AppResources.Ids.imageView9;
      ImageView imageView9 = ViewBindings.findChildViewById(rootView, id);
      if (imageView9 == null) {
        break missingId;
      }

      // The third ConstraintLayout follows the same rule; only its presence under the root is
      // checked.
      id = AppResources.Ids.constraintLayout3;
      ConstraintLayout constraintLayout3 = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout3 == null) {
        break missingId;
      }

      id = AppResources.Ids.textView20;
      TextView textView20 = ViewBindings.findChildViewById(rootView, id);
      if (textView20 == null) {
        break missingId;
      }

      id = AppResources.Ids.button16;
      Button button16 = ViewBindings.findChildViewById(rootView, id);
      if (button16 == null) {
        break missingId;
      }

      id = AppResources.Ids.textView21;
      TextView textView21 = ViewBindings.findChildViewById(rootView, id);
      if (textView21 == null) {
        break missingId;
      }

      id = AppResources.Ids.button17;
      Button button17 = ViewBindings.findChildViewById(rootView, id);
      if (button17 == null) {
        break missingId;
      }

      id = AppResources.Ids.textView22;
      TextView textView22 = ViewBindings.findChildViewById(rootView, id);
      if (textView22 == null) {
        break missingId;
      }

      id = AppResources.Ids.textView23;
      TextView textView23 = ViewBindings.findChildViewById(rootView, id);
      if (textView23 == null) {
        break missingId;
      }

      id = AppResources.Ids.imageView10;
      ImageView imageView10 = ViewBindings.findChildViewById(rootView, id);
      if (imageView10 == null) {
        break missingId;
      }

      id = AppResources.Ids.button18;
      Button button18 = ViewBindings.findChildViewById(rootView, id);
      if (button18 == null) {
        break missingId;
      }

      id = AppResources.Ids.textView24;
      TextView textView24 = ViewBindings.findChildViewById(rootView, id);
      if (textView24 == null) {
        break missingId;
      }

      id = AppResources.Ids.imageView11;
      ImageView imageView11 = ViewBindings.findChildViewById(rootView, id);
      if (imageView11 == null) {
        break missingId;
      }

      id = AppResources.Ids.textView25;
      TextView textView25 = ViewBindings.findChildViewById(rootView, id);
      if (textView25 == null) {
        break missingId;
      }

      id = AppResources.Ids.textView26;
      TextView textView26 = ViewBindings.findChildViewById(rootView, id);
      if (textView26 == null) {
        break missingId;
      }

      // Last required lookup; only after it succeeds does control reach the constructor call
      // below.
      id = AppResources.Ids.imageView12;
      ImageView imageView12 = ViewBindings.findChildViewById(rootView, id);
      if (imageView12 == null) {
        break missingId;
      }

      // The cast to LinearLayout happens only after every lookup has succeeded, so a root of
      // another type that contains all ids fails with ClassCastException, not the missing-view
      // message. Argument order here must match the constructor's parameter order.
      return new PanelLayoutBinding((LinearLayout) rootView, button1, textView1, imageView1,
          button2, button3, textView2, button4, button5, textView3, button6, textView4, button7,
          button8, button9, textView5, imageView2, textView6, barrier1, barrier2, barrier3,
          barrier4, barrier5, barrier6, barrier7, barrier8, barrier9, barrier10, barrier11,
          button10, textView7, imageView3, button11, textView8, scrollView, constraintLayout1,
          textView9, button12, textView10, button13, textView11, imageView4, textView12, view1,
          view2, view3, view4, view5, view6, view7, view8, view9, view10, view11, view12, view13,
          view14, view15, button14, textView13, imageView5, textView14, button15, textView15,
          imageView6, textView16, textView17, constraintLayout2, textView18, imageView7, imageView8,
          textView19, imageView9, constraintLayout3, textView20, button16, textView21, button17,
          textView22, textView23, imageView10, button18, textView24, imageView11, textView25,
          textView26, imageView12);
    }
    // Turns the saved numeric id into its resource name, in the package:type/entry form Resources
    // uses, so the message names the view rather than a number. getResourceName throws
    // Resources.NotFoundException if the id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is reported as a NullPointerException whose message is the fixed prefix followed
    // by that name. In the textView1 example above, the message ends with the full resource name
    // of textView1.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
