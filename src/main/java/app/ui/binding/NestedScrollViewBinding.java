/*
 * Binds a NestedScrollView-rooted layout to 46 child views found by ID: six ConstraintLayouts,
 * four LinearLayouts, twenty-one TextViews, seven ImageViews, six Buttons, one ImageButton and one
 * RecyclerView. bind runs the lookups one after another in field order, each nested inside the
 * success of the one before, and only the innermost branch constructs the binding, so a returned
 * instance has every field set. When any lookup returns null, control drops out of all the
 * branches to a single throw that names the missing ID. The inflate overloads create the view from
 * the nestedScrollView resource, optionally attach it to a parent, and pass it to bind.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galsario.streamer.AppResources;

/**
 * Instances come only from bind, since the constructor is private, so the non-null promise on the
 * 46 public fields rests on bind's checks rather than on the constructor, which stores its
 * arguments unchecked.
 */
public final class NestedScrollViewBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
     * NestedScrollView so callers need no cast.
     */
    @NonNull
    private final NestedScrollView rootView;

    /**
     * First lookup in bind, typed ConstraintLayout; if the layout has no view with ID
     * containerOne, nothing else is searched and the error names containerOne.
     */
    @NonNull
    public final ConstraintLayout containerOne;

    /**
     * Second lookup, reached only once containerOne is found; since Button and EditText extend
     * TextView, either of them at this ID would also bind here.
     */
    @NonNull
    public final TextView textOne;

    /**
     * Third lookup; the ImageView type also admits an ImageButton at this ID, while a view outside
     * the ImageView hierarchy fails with ClassCastException inside bind.
     */
    @NonNull
    public final ImageView imageOne;

    /**
     * Fourth lookup and the second of six ConstraintLayout fields; its absence is reported only
     * when containerOne, textOne and imageOne were all present.
     */
    @NonNull
    public final ConstraintLayout containerTwo;

    /**
     * Fifth lookup; when it is the first missing view, id still equals the textTwo ID at the
     * throw, so the message names textTwo.
     */
    @NonNull
    public final TextView textTwo;

    /**
     * Sixth lookup, an ImageView like imageOne; the found view is cast on assignment in bind, so a
     * wrong widget type here surfaces as ClassCastException rather than as a missing view.
     */
    @NonNull
    public final ImageView imageTwo;

    /**
     * Seventh lookup; it needs Button or a subclass, so a plain TextView carrying this ID is found
     * but fails the cast, the reverse of what the TextView fields allow.
     */
    @NonNull
    public final Button buttonOne;

    /**
     * Eighth lookup; its absence is hidden from the error message whenever any of the seven
     * earlier views is also missing, because the chain stops at the first null.
     */
    @NonNull
    public final TextView textThree;

    /**
     * Ninth lookup and the only ImageButton field; ImageButton extends ImageView but not the other
     * way round, so a plain ImageView at this ID fails the cast.
     */
    @NonNull
    public final ImageButton imageButton;

    /**
     * Tenth lookup; any Button subclass at this ID binds, while a TextView or other non-Button
     * view throws ClassCastException within bind.
     */
    @NonNull
    public final Button buttonTwo;

    /**
     * Eleventh lookup and third ConstraintLayout field; by this point ten views have been found
     * and are held only in bind's locals until the constructor runs.
     */
    @NonNull
    public final ConstraintLayout containerThree;

    /**
     * Twelfth lookup; the TextView type covers Button and EditText too, so the field exposes only
     * the TextView API whichever of them the layout declares.
     */
    @NonNull
    public final TextView textFour;

    /**
     * Thirteenth lookup, made only after textFour succeeds; bind keeps no partial result, so an
     * absence here discards the twelve views already found.
     */
    @NonNull
    public final TextView textFive;

    /**
     * Fourteenth lookup and third ImageView field; the declared type limits callers to ImageView
     * methods even if the layout places a subclass here.
     */
    @NonNull
    public final ImageView imageThree;

    /**
     * Fifteenth lookup and fourth ConstraintLayout field; like every field here it is assigned
     * once in the constructor and cannot be rebound later.
     */
    @NonNull
    public final ConstraintLayout containerFour;

    /**
     * Sixteenth lookup; a TextView, Button or EditText at this ID satisfies the cast, so only a
     * view outside the TextView hierarchy is rejected.
     */
    @NonNull
    public final TextView textSix;

    /**
     * Seventeenth lookup, directly before the first LinearLayout; absence here is reported as
     * textSeven by the shared failure path at the end of bind.
     */
    @NonNull
    public final TextView textSeven;

    /**
     * Eighteenth lookup and first of four LinearLayout fields; a ConstraintLayout at this ID would
     * be found but fail the cast, since the two layout classes are unrelated.
     */
    @NonNull
    public final LinearLayout layoutOne;

    /**
     * Nineteenth lookup; reached only after layoutOne passed both the null check and the
     * LinearLayout cast.
     */
    @NonNull
    public final TextView textEight;

    /**
     * Twentieth lookup; if it is missing, nineteen successful searches precede the
     * NullPointerException naming textNine.
     */
    @NonNull
    public final TextView textNine;

    /**
     * Twenty-first lookup and second LinearLayout field; the cast admits LinearLayout subclasses
     * as well as LinearLayout itself.
     */
    @NonNull
    public final LinearLayout layoutTwo;

    /**
     * Twenty-second lookup; as with every TextView field, a Button or EditText with this ID would
     * also bind without error.
     */
    @NonNull
    public final TextView textTen;

    /**
     * Twenty-third lookup and fourth ImageView field; an ImageButton here would also satisfy the
     * type.
     */
    @NonNull
    public final ImageView imageFour;

    /**
     * Twenty-fourth lookup, the first of a run of four consecutive TextView searches in bind.
     */
    @NonNull
    public final TextView textEleven;

    /**
     * Twenty-fifth lookup; searched only when textEleven was found, so a layout missing both
     * reports textEleven, not textTwelve.
     */
    @NonNull
    public final TextView textTwelve;

    /**
     * Twenty-sixth lookup, the third of the four consecutive TextView searches.
     */
    @NonNull
    public final TextView textThirteen;

    /**
     * Twenty-seventh lookup, closing the run of four TextViews before layoutThree is searched.
     */
    @NonNull
    public final TextView textFourteen;

    /**
     * Twenty-eighth lookup and third LinearLayout field; a found view of another layout class
     * fails with ClassCastException at this step.
     */
    @NonNull
    public final LinearLayout layoutThree;

    /**
     * Twenty-ninth lookup; TextView-typed, so Button and EditText views also bind at this ID.
     */
    @NonNull
    public final TextView textFifteen;

    /**
     * Thirtieth lookup and third Button field; a plain TextView at this ID is found yet rejected
     * by the Button cast.
     */
    @NonNull
    public final Button buttonThree;

    /**
     * Thirty-first lookup, just before the RecyclerView; its absence stops the chain before the
     * RecyclerView is searched.
     */
    @NonNull
    public final TextView textSixteen;

    /**
     * Thirty-second lookup and the only RecyclerView field, typed as the androidx class; a
     * ListView or other list widget at this ID fails the cast.
     */
    @NonNull
    public final RecyclerView recyclerView;

    /**
     * Thirty-third lookup and fourth Button field, searched only after the RecyclerView was found
     * and cast.
     */
    @NonNull
    public final Button buttonFour;

    /**
     * Thirty-fourth lookup; a TextView or any subclass of it, such as Button or EditText,
     * satisfies the type.
     */
    @NonNull
    public final TextView textSeventeen;

    /**
     * Thirty-fifth lookup and the last of the four LinearLayout fields.
     */
    @NonNull
    public final LinearLayout layoutFour;

    /**
     * Thirty-sixth lookup; a missing textEighteen produces the error only if all thirty-five
     * earlier views exist.
     */
    @NonNull
    public final TextView textEighteen;

    /**
     * Thirty-seventh lookup and fifth ImageView field; ImageButton and other ImageView subclasses
     * also pass its cast.
     */
    @NonNull
    public final ImageView imageFive;

    /**
     * Thirty-eighth lookup and fifth ConstraintLayout field; the cast also admits ConstraintLayout
     * subclasses.
     */
    @NonNull
    public final ConstraintLayout containerFive;

    /**
     * Thirty-ninth lookup; TextView-typed, with the same Button and EditText allowance as the
     * other text fields.
     */
    @NonNull
    public final TextView textNineteen;

    /**
     * Fortieth lookup and sixth ImageView field; found only after containerFive and textNineteen
     * were found.
     */
    @NonNull
    public final ImageView imageSix;

    /**
     * Forty-first lookup and fifth Button field; a found view outside the Button hierarchy throws
     * ClassCastException in bind.
     */
    @NonNull
    public final Button buttonFive;

    /**
     * Forty-second lookup and the last ConstraintLayout field searched.
     */
    @NonNull
    public final ConstraintLayout containerSix;

    /**
     * Forty-third lookup and sixth Button field, the last Button searched.
     */
    @NonNull
    public final Button buttonSix;

    /**
     * Forty-fourth lookup, the first of the final two TextView searches.
     */
    @NonNull
    public final TextView textTwenty;

    /**
     * Forty-fifth lookup and the last TextView field searched.
     */
    @NonNull
    public final TextView textTwentyOne;

    /**
     * Forty-sixth and last lookup; the binding is built only if this ImageView is found as well.
     */
    @NonNull
    public final ImageView imageSeven;

    /**
     * Takes the root and the 46 views in the same order bind finds them and checks none of them.
     * Because many parameters share the TextView type, a misordered argument still compiles and
     * silently binds the wrong view, so a new view needs a field, a parameter, an assignment and a
     * lookup plus argument in bind, all kept in matching order.
     */
    private NestedScrollViewBinding(@NonNull NestedScrollView rootView,
                                    @NonNull ConstraintLayout containerOne,
                                    @NonNull TextView textOne,
                                    @NonNull ImageView imageOne,
                                    @NonNull ConstraintLayout containerTwo,
                                    @NonNull TextView textTwo,
                                    @NonNull ImageView imageTwo,
                                    @NonNull Button buttonOne,
                                    @NonNull TextView textThree,
                                    @NonNull ImageButton imageButton,
                                    @NonNull Button buttonTwo,
                                    @NonNull ConstraintLayout containerThree,
                                    @NonNull TextView textFour,
                                    @NonNull TextView textFive,
                                    @NonNull ImageView imageThree,
                                    @NonNull ConstraintLayout containerFour,
                                    @NonNull TextView textSix,
                                    @NonNull TextView textSeven,
                                    @NonNull LinearLayout layoutOne,
                                    @NonNull TextView textEight,
                                    @NonNull TextView textNine,
                                    @NonNull LinearLayout layoutTwo,
                                    @NonNull TextView textTen,
                                    @NonNull ImageView imageFour,
                                    @NonNull TextView textEleven,
                                    @NonNull TextView textTwelve,
                                    @NonNull TextView textThirteen,
                                    @NonNull TextView textFourteen,
                                    @NonNull LinearLayout layoutThree,
                                    @NonNull TextView textFifteen,
                                    @NonNull Button buttonThree,
                                    @NonNull TextView textSixteen,
                                    @NonNull RecyclerView recyclerView,
                                    @NonNull Button buttonFour,
                                    @NonNull TextView textSeventeen,
                                    @NonNull LinearLayout layoutFour,
                                    @NonNull TextView textEighteen,
                                    @NonNull ImageView imageFive,
                                    @NonNull ConstraintLayout containerFive,
                                    @NonNull TextView textNineteen,
                                    @NonNull ImageView imageSix,
                                    @NonNull Button buttonFive,
                                    @NonNull ConstraintLayout containerSix,
                                    @NonNull Button buttonSix,
                                    @NonNull TextView textTwenty,
                                    @NonNull TextView textTwentyOne,
                                    @NonNull ImageView imageSeven) {
        // Plain stores with no checks; the final fields make the binding itself unchangeable after
        // bind returns, while the views they point to stay mutable.
        this.rootView = rootView;
        this.containerOne = containerOne;
        this.textOne = textOne;
        this.imageOne = imageOne;
        this.containerTwo = containerTwo;
        this.textTwo = textTwo;
        this.imageTwo = imageTwo;
        this.buttonOne = buttonOne;
        this.textThree = textThree;
        this.imageButton = imageButton;
        this.buttonTwo = buttonTwo;
        this.containerThree = containerThree;
        this.textFour = textFour;
        this.textFive = textFive;
        this.imageThree = imageThree;
        this.containerFour = containerFour;
        this.textSix = textSix;
        this.textSeven = textSeven;
        this.layoutOne = layoutOne;
        this.textEight = textEight;
        this.textNine = textNine;
        this.layoutTwo = layoutTwo;
        this.textTen = textTen;
        this.imageFour = imageFour;
        this.textEleven = textEleven;
        this.textTwelve = textTwelve;
        this.textThirteen = textThirteen;
        this.textFourteen = textFourteen;
        this.layoutThree = layoutThree;
        this.textFifteen = textFifteen;
        this.buttonThree = buttonThree;
        this.textSixteen = textSixteen;
        this.recyclerView = recyclerView;
        this.buttonFour = buttonFour;
        this.textSeventeen = textSeventeen;
        this.layoutFour = layoutFour;
        this.textEighteen = textEighteen;
        this.imageFive = imageFive;
        this.containerFive = containerFive;
        this.textNineteen = textNineteen;
        this.imageSix = imageSix;
        this.buttonFive = buttonFive;
        this.containerSix = containerSix;
        this.buttonSix = buttonSix;
        this.textTwenty = textTwenty;
        this.textTwentyOne = textTwentyOne;
        this.imageSeven = imageSeven;
    }

    /**
     * Returns the view handed to bind, already cast to NestedScrollView there; for inflate callers
     * it is the freshly inflated root, attached to the parent only when attachToParent was true.
     */
    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static NestedScrollViewBinding bind(@NonNull View rootView) {
        // id is reassigned before every lookup and read only after the chain fails, so at the
        // throw it holds the ID of the lookup that returned null; starting with containerOne keeps
        // it correct even when the very first search fails.
        int id = AppResources.Ids.containerOne;
        // ViewBindings.findChildViewById searches the views beneath rootView for this ID and
        // returns null when none has it; the generic result is cast to ConstraintLayout on
        // assignment.
        ConstraintLayout containerOne = ViewBindings.findChildViewById(rootView, id);
        // Each found view opens one more nested branch and only the innermost branch returns, so a
        // null here or at any deeper step makes control fall past all the closing braces to the
        // throw.
        if (containerOne != null) {
            id = AppResources.Ids.textOne;
            // Every lookup starts again from rootView rather than from the view found before it,
            // so the lookup order does not restrict where in the tree each view may sit.
            TextView textOne = ViewBindings.findChildViewById(rootView, id);
            if (textOne != null) {
                id = AppResources.Ids.imageOne;
                ImageView imageOne = ViewBindings.findChildViewById(rootView, id);
                if (imageOne != null) {
                    id = AppResources.Ids.containerTwo;
                    ConstraintLayout containerTwo = ViewBindings.findChildViewById(rootView, id);
                    if (containerTwo != null) {
                        id = AppResources.Ids.textTwo;
                        TextView textTwo = ViewBindings.findChildViewById(rootView, id);
                        if (textTwo != null) {
                            id = AppResources.Ids.imageTwo;
                            ImageView imageTwo = ViewBindings.findChildViewById(rootView, id);
                            if (imageTwo != null) {
                                id = AppResources.Ids.buttonOne;
                                Button buttonOne = ViewBindings.findChildViewById(rootView, id);
                                if (buttonOne != null) {
                                    id = AppResources.Ids.textThree;
                                    TextView textThree = ViewBindings.findChildViewById(rootView, id);
                                    if (textThree != null) {
                                        id = AppResources.Ids.imageButton;
                                        ImageButton imageButton = ViewBindings.findChildViewById(rootView, id);
                                        if (imageButton != null) {
                                            id = AppResources.Ids.buttonTwo;
                                            Button buttonTwo = ViewBindings.findChildViewById(rootView, id);
                                            if (buttonTwo != null) {
                                                id = AppResources.Ids.containerThree;
                                                ConstraintLayout containerThree = ViewBindings.findChildViewById(rootView, id);
                                                if (containerThree != null) {
                                                    id = AppResources.Ids.textFour;
                                                    TextView textFour = ViewBindings.findChildViewById(rootView, id);
                                                    if (textFour != null) {
                                                        id = AppResources.Ids.textFive;
                                                        // Worked case: if the layout has everything except
                                                        // textFive, the twelve views before it are found,
                                                        // this call returns null, id equals the textFive ID,
                                                        // and the exception message names textFive.
                                                        TextView textFive = ViewBindings.findChildViewById(rootView, id);
                                                        if (textFive != null) {
                                                            id = AppResources.Ids.imageThree;
                                                            ImageView imageThree = ViewBindings.findChildViewById(rootView, id);
                                                            if (imageThree != null) {
                                                                id = AppResources.Ids.containerFour;
                                                                ConstraintLayout containerFour = ViewBindings.findChildViewById(rootView, id);
                                                                if (containerFour != null) {
                                                                    id = AppResources.Ids.textSix;
                                                                    TextView textSix = ViewBindings.findChildViewById(rootView, id);
                                                                    if (textSix != null) {
                                                                        id = AppResources.Ids.textSeven;
                                                                        TextView textSeven = ViewBindings.findChildViewById(rootView, id);
                                                                        if (textSeven != null) {
                                                                            id = AppResources.Ids.layoutOne;
                                                                            // A found view is cast to the local's type on
                                                                            // assignment; if the view with this ID is some other
                                                                            // layout class, bind fails here with
                                                                            // ClassCastException instead of reaching the
                                                                            // missing-view path.
                                                                            LinearLayout layoutOne = ViewBindings.findChildViewById(rootView, id);
                                                                            if (layoutOne != null) {
                                                                                id = AppResources.Ids.textEight;
                                                                                TextView textEight = ViewBindings.findChildViewById(rootView, id);
                                                                                if (textEight != null) {
                                                                                    id = AppResources.Ids.textNine;
                                                                                    TextView textNine = ViewBindings.findChildViewById(rootView, id);
                                                                                    if (textNine != null) {
                                                                                        id = AppResources.Ids.layoutTwo;
                                                                                        LinearLayout layoutTwo = ViewBindings.findChildViewById(rootView, id);
                                                                                        if (layoutTwo != null) {
                                                                                            id = AppResources.Ids.textTen;
                                                                                            TextView textTen = ViewBindings.findChildViewById(rootView, id);
                                                                                            if (textTen != null) {
                                                                                                id = AppResources.Ids.imageFour;
                                                                                                ImageView imageFour = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (imageFour != null) {
                                                                                                    id = AppResources.Ids.textEleven;
                                                                                                    TextView textEleven = ViewBindings.findChildViewById(rootView, id);
                                                                                                    if (textEleven != null) {
                                                                                                        id = AppResources.Ids.textTwelve;
                                                                                                        TextView textTwelve = ViewBindings.findChildViewById(rootView, id);
                                                                                                        if (textTwelve != null) {
                                                                                                            id = AppResources.Ids.textThirteen;
                                                                                                            TextView textThirteen = ViewBindings.findChildViewById(rootView, id);
                                                                                                            if (textThirteen != null) {
                                                                                                                id = AppResources.Ids.textFourteen;
                                                                                                                TextView textFourteen = ViewBindings.findChildViewById(rootView, id);
                                                                                                                if (textFourteen != null) {
                                                                                                                    id = AppResources.Ids.layoutThree;
                                                                                                                    LinearLayout layoutThree = ViewBindings.findChildViewById(rootView, id);
                                                                                                                    if (layoutThree != null) {
                                                                                                                        id = AppResources.Ids.textFifteen;
                                                                                                                        TextView textFifteen = ViewBindings.findChildViewById(rootView, id);
                                                                                                                        if (textFifteen != null) {
                                                                                                                            id = AppResources.Ids.buttonThree;
                                                                                                                            Button buttonThree = ViewBindings.findChildViewById(rootView, id);
                                                                                                                            if (buttonThree != null) {
                                                                                                                                id = AppResources.Ids.textSixteen;
                                                                                                                                TextView textSixteen = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                if (textSixteen != null) {
                                                                                                                                    id = AppResources.Ids.recyclerView;
                                                                                                                                    RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                    if (recyclerView != null) {
                                                                                                                                        id = AppResources.Ids.buttonFour;
                                                                                                                                        Button buttonFour = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                        if (buttonFour != null) {
                                                                                                                                            id = AppResources.Ids.textSeventeen;
                                                                                                                                            TextView textSeventeen = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                            if (textSeventeen != null) {
                                                                                                                                                id = AppResources.Ids.layoutFour;
                                                                                                                                                LinearLayout layoutFour = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                if (layoutFour != null) {
                                                                                                                                                    id = AppResources.Ids.textEighteen;
                                                                                                                                                    TextView textEighteen = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                    if (textEighteen != null) {
                                                                                                                                                        id = AppResources.Ids.imageFive;
                                                                                                                                                        ImageView imageFive = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                        if (imageFive != null) {
                                                                                                                                                            id = AppResources.Ids.containerFive;
                                                                                                                                                            ConstraintLayout containerFive = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                            if (containerFive != null) {
                                                                                                                                                                id = AppResources.Ids.textNineteen;
                                                                                                                                                                TextView textNineteen = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                                if (textNineteen != null) {
                                                                                                                                                                    id = AppResources.Ids.imageSix;
                                                                                                                                                                    ImageView imageSix = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                                    if (imageSix != null) {
                                                                                                                                                                        id = AppResources.Ids.buttonFive;
                                                                                                                                                                        Button buttonFive = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                                        if (buttonFive != null) {
                                                                                                                                                                            id = AppResources.Ids.containerSix;
                                                                                                                                                                            ConstraintLayout containerSix = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                                            if (containerSix != null) {
                                                                                                                                                                                id = AppResources.Ids.buttonSix;
                                                                                                                                                                                Button buttonSix = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                                                if (buttonSix != null) {
                                                                                                                                                                                    id = AppResources.Ids.textTwenty;
                                                                                                                                                                                    TextView textTwenty = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                                                    if (textTwenty != null) {
                                                                                                                                                                                        id = AppResources.Ids.textTwentyOne;
                                                                                                                                                                                        TextView textTwentyOne = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                                                        if (textTwentyOne != null) {
                                                                                                                                                                                            id = AppResources.Ids.imageSeven;
                                                                                                                                                                                            // Final lookup; reaching it means the 45 earlier
                                                                                                                                                                                            // views were found, and a null here still sends
                                                                                                                                                                                            // control out through every enclosing branch to the
                                                                                                                                                                                            // throw.
                                                                                                                                                                                            ImageView imageSeven = ViewBindings.findChildViewById(rootView, id);
                                                                                                                                                                                            if (imageSeven != null) {
                                                                                                                                                                                                // All lookups succeeded, so the root is cast only
                                                                                                                                                                                                // now; a root that is not a NestedScrollView throws
                                                                                                                                                                                                // ClassCastException here even though every child
                                                                                                                                                                                                // was present. The arguments follow the
                                                                                                                                                                                                // constructor's parameter order exactly.
                                                                                                                                                                                                return new NestedScrollViewBinding((NestedScrollView) rootView,
                                                                                                                                                                                                        containerOne,
                                                                                                                                                                                                        textOne,
                                                                                                                                                                                                        imageOne,
                                                                                                                                                                                                        containerTwo,
                                                                                                                                                                                                        textTwo,
                                                                                                                                                                                                        imageTwo,
                                                                                                                                                                                                        buttonOne,
                                                                                                                                                                                                        textThree,
                                                                                                                                                                                                        imageButton,
                                                                                                                                                                                                        buttonTwo,
                                                                                                                                                                                                        containerThree,
                                                                                                                                                                                                        textFour,
                                                                                                                                                                                                        textFive,
                                                                                                                                                                                                        imageThree,
                                                                                                                                                                                                        containerFour,
                                                                                                                                                                                                        textSix,
                                                                                                                                                                                                        textSeven,
                                                                                                                                                                                                        layoutOne,
                                                                                                                                                                                                        textEight,
                                                                                                                                                                                                        textNine,
                                                                                                                                                                                                        layoutTwo,
                                                                                                                                                                                                        textTen,
                                                                                                                                                                                                        imageFour,
                                                                                                                                                                                                        textEleven,
                                                                                                                                                                                                        textTwelve,
                                                                                                                                                                                                        textThirteen,
                                                                                                                                                                                                        textFourteen,
                                                                                                                                                                                                        layoutThree,
                                                                                                                                                                                                        textFifteen,
                                                                                                                                                                                                        buttonThree,
                                                                                                                                                                                                        textSixteen,
                                                                                                                                                                                                        recyclerView,
                                                                                                                                                                                                        buttonFour,
                                                                                                                                                                                                        textSeventeen,
                                                                                                                                                                                                        layoutFour,
                                                                                                                                                                                                        textEighteen,
                                                                                                                                                                                                        imageFive,
                                                                                                                                                                                                        containerFive,
                                                                                                                                                                                                        textNineteen,
                                                                                                                                                                                                        imageSix,
                                                                                                                                                                                                        buttonFive,
                                                                                                                                                                                                        containerSix,
                                                                                                                                                                                                        buttonSix,
                                                                                                                                                                                                        textTwenty,
                                                                                                                                                                                                        textTwentyOne,
                                                                                                                                                                                                        imageSeven);
                                                                                                                                                                                            }
                                                                                                                                                                                        }
                                                                                                                                                                                    }
                                                                                                                                                                                }
                                                                                                                                                                            }
                                                                                                                                                                        }
                                                                                                                                                                    }
                                                                                                                                                                }
                                                                                                                                                            }
                                                                                                                                                        }
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only after a lookup returned null; getResourceName turns the int ID into its
        // full resource name so the message identifies the missing view by name rather than by
        // number.
        String name = rootView.getResources().getResourceName(id);
        // A missing child is reported as NullPointerException, while type mismatches escape from
        // the casts as ClassCastException, so callers handling bind failures can see either kind.
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    /**
     * Convenience overload with no parent and no attachment, so the inflater has no parent to
     * build layout params from and the root stays detached until the caller adds it.
     */
    @NonNull
    public static NestedScrollViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static NestedScrollViewBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is passed as false so the call returns the inflated root itself; the
        // parent, when given, only supplies layout params, and attaching is done separately below.
        View root = inflater.inflate(AppResources.Layouts.nestedScrollView, parent, false);
        // Attaching requires a non-null parent; true with a null parent makes addView throw
        // NullPointerException before bind runs.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any attachment, so when a child is missing the view may already sit in
        // the parent at the moment the exception is thrown.
        return bind(root);
    }
}
