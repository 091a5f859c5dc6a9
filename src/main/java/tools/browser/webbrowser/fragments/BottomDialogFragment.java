/*
 * Shows a bottom-sheet menu whose grid first lists ten main actions and can switch to a second
 * page of four tools. onAttach stores the context, listener and preferences. onCreateDialog
 * inflates the sheet, and initView then builds both lists through initMenu and wires the grid,
 * back arrow and down button. Most taps send the host a Bundle with from "bottom_dialog_fragment"
 * and an action, then dismiss the sheet. The toolbox entry instead swaps in the second list and
 * shows the back arrow, and isSecondMenu tells the click handler which list each position refers
 * to. The host must be a MainActivity that implements OnFragmentInteractionListener.
 */
package tools.browser.webbrowser.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

import tools.browser.webbrowser.MainActivity;
import tools.browser.webbrowser.R;
import tools.browser.webbrowser.adapters.BottomDialogAdapter;
import tools.browser.webbrowser.interfaces.OnFragmentInteractionListener;
import tools.browser.webbrowser.models.BottomMenu;
import tools.browser.webbrowser.utils.AppUtils;
import tools.browser.webbrowser.utils.Utils;

public class BottomDialogFragment extends BottomSheetDialogFragment {
    /**
     * Grid position equals list index, and the click handler's switch cases use those same
     * indexes, so the order here and there must match: ten entries in menus and four in
     * secondMenus.
     */
    private List<BottomMenu> menus;
    private List<BottomMenu> secondMenus;
    private BottomDialogAdapter bottomMenuAdapter;
    /**
     * One bounce animation, replayed each time the grid switches between the two lists.
     */
    private AnimatorSet mAnimatorSet;
    private BottomSheetBehavior mBehavior;
    /**
     * False shows the main list and true shows the second list; the back arrow is visible only
     * while this is true.
     */
    private boolean isSecondMenu = false;
    /**
     * When true, tapping position 7 only dismisses the sheet and sends no open_full_mode action.
     */
    private boolean isGame = false;
    private GridView menuGrid;
    private RelativeLayout mBtMenuDown;
    private OnFragmentInteractionListener mListener;
    private Context mCtx;
    private ImageView imgBack;
    private SharedPreferences sp;



    /**
     * Fills both lists from parallel icon and title arrays. The main loop runs a fixed count of
     * 10, so the arrays must hold at least ten entries in the same order.
     */
    public void initMenu() {
        int[] iconResId = {R.drawable.ic_bt_bookmark, R.drawable.ic_bt_history,
                R.drawable.ic_bt_download, R.drawable.ic_bt_settings, R.drawable.ic_bt_night_btn, R.drawable.ic_bt_incognito,
                R.drawable.ic_desktop,
                R.drawable.ic_full_screen, R.drawable.ic_toolbox, R.drawable.ic_bt_quit};
        String[] titleRes = new String[]{getString(R.string.add_to), getString(R.string.bm_history),
                getString(R.string.download),
                getString(R.string.settings), getString(R.string.night), getString(R.string.incognito),
                getString(R.string.desktop), getString(R.string.fullscreen), getString(R.string.toolbox), getString(R.string.quit)};
        // The cast requires the host to be a MainActivity; any other host fails here with a
        // ClassCastException.
        MainActivity mainActivity = (MainActivity) mCtx;


        for (int i = 0; i < 10; i++) {
            int res = iconResId[i];
            // The icon reflects current state. For example, with the incognito preference on,
            // index 5 uses the "on" icon. Night mode marks index 4, and the desktop preference
            // marks index 6.
            if (sp.getBoolean(getString(R.string.pref_key_incognito_mode), false) && i == 5) {
                res = R.drawable.ic_bt_incognito_on;
            }
            if(Utils.isNightMode(mCtx)&&i==4){
                res=R.drawable.ic_bt_night_btn_on;
            }
            if(i==6&&sp.getBoolean(getString(R.string.pref_key_desktop), false)){
                res=R.drawable.ic_desktop_on;
            }
            menus.add(new BottomMenu(titleRes[i], res));
        }



        int[] iconResId2 = {R.drawable.ic_bt_share, R.drawable.ic_save_webpage, R.drawable.ic_find_in_page,R.drawable.ic_scan};
        String[] titleRes2 = new String[]{getString(R.string.share), getString(R.string.save_webpage),
                getString(R.string.find_in_page), getString(R.string.scanner)};
        // Read once when the menu is built. On the home page, entries 1 (save page) and 2 (find in
        // page) get their disabled icons.
        boolean isHome=mainActivity.getCurrentBrowserFragment().getIsHome();
        for (int i = 0; i < 4; i++) {
            int res = iconResId2[i];
            if (i == 1) {
                if (isHome == true) {
                    res = R.drawable.ic_save_webpage_disabled;
                }
            }
            else if (i == 2) {
                if (isHome == true) {
                    res = R.drawable.ic_find_in_page_disabled;
                }

            }
            secondMenus.add(new BottomMenu(titleRes2[i], res));
        }

    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before the dialog is built in onCreateDialog, so the theme applies to
        // it.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialog);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCtx = context;
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // Read by initMenu through onCreateDialog; onAttach runs first, so the preferences are
        // ready by then.
        sp=context.getSharedPreferences(getString(R.string.pref_file_name), Context.MODE_PRIVATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mCtx = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast holds because BottomSheetDialogFragment builds a BottomSheetDialog.
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        View view = View.inflate(getContext(), R.layout.dialog_bottom_sheet, null);
        // Created empty here; initView fills it with the two animators, and both grid switches
        // start it.
        mAnimatorSet = new AnimatorSet();
        if (Utils.isNightMode(mCtx)) {
            view.findViewById(R.id.bottom_dialog_container).setBackgroundResource(R.drawable.shape_corner_bt_dialog_night);
        } else {
            view.findViewById(R.id.bottom_dialog_container).setBackgroundResource(R.drawable.shape_corner_bt_dialog);
        }
        dialog.setContentView(view);
        //设置一下view的父类背景为透明色
        ((View) view.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        //初始化BottomSheetBehavior
        mBehavior = BottomSheetBehavior.from((View) view.getParent());
        // Looked up before initView because initView begins by attaching its click listener.
        imgBack=view.findViewById(R.id.bt_menu_back);
        initView(view);
        return dialog;
    }

    public void initView(View view) {
        // Returns to the main list and hides the arrow, undoing what position 8 on the main list
        // does.
        imgBack.setOnClickListener(view1 -> {
            bottomMenuAdapter.setMenus(menus);
            isSecondMenu = false;
            imgBack.setVisibility(View.GONE);
            mAnimatorSet.start();
        });

        menuGrid = view.findViewById(R.id.bt_menu_grid);
        menus = new ArrayList<>();
        secondMenus = new ArrayList<>();
        initMenu();
        // The keyframes hold at 0, lift 30 pixels, drop back, lift 15, then settle at 0, giving a
        // small bounce. The arrow uses the same values so it moves with the grid.
        ObjectAnimator menuAnimator = ObjectAnimator.ofFloat(menuGrid, "translationY", 0, 0, -30, 0, -15, 0, 0);
        ObjectAnimator backAnimator = ObjectAnimator.ofFloat(imgBack, "translationY", 0, 0, -30, 0, -15, 0, 0);
        mAnimatorSet.playTogether(menuAnimator, backAnimator);
        bottomMenuAdapter = new BottomDialogAdapter(menus, mCtx);
        menuGrid.setAdapter(bottomMenuAdapter);
        menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Bundle bundle = new Bundle();
                // The same position means different things on each page. For example, position 1
                // sends download_page on the second page but show_bookmark on the main page.
                if (isSecondMenu) {

                    switch (i) {
                        case 0:
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            MainActivity main = (MainActivity) mCtx;
                            if (main != null) {
                                BrowserFragment currentFragment = main.getCurrentBrowserFragment();
                                // If the current page has a non-empty URL, that URL is shared;
                                // otherwise a share text plus a store link built from the package
                                // name is shared.
                                if (currentFragment != null && !currentFragment.getUrl().equals("")) {
                                    //share url
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, currentFragment.getUrl());
                                    Intent chooser = Intent.createChooser(sendIntent, "Share url");
                                    BottomDialogFragment.this.startActivity(chooser);
                                } else {
                                    //share browser
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, main.getResources().getString(R.string.share_text) + " https://play.google.com/store/apps/details?id=" + AppUtils.getPackageName(main));
                                    Intent chooser = Intent.createChooser(sendIntent, "Share browser");
                                    BottomDialogFragment.this.startActivity(chooser);
                                }
                            }
                            // Dismisses even when there is no MainActivity and nothing was shared.
                            BottomDialogFragment.this.dismiss();
                            break;
                        case 1:
                            bundle.putString("from", "bottom_dialog_fragment");
                            bundle.putString("action", "download_page");
                            mListener.onFragmentInteraction(bundle);
                            BottomDialogFragment.this.dismiss();
                            break;
                        case 2:
                            bundle.putString("from", "bottom_dialog_fragment");
                            bundle.putString("action", "find_on_page");
                            mListener.onFragmentInteraction(bundle);
                            BottomDialogFragment.this.dismiss();
                            break;
                        case 3:
                            bundle.putString("from","bottom_dialog_fragment");
                            bundle.putString("action","scan");
                            mListener.onFragmentInteraction(bundle);
                            BottomDialogFragment.this.dismiss();
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (i) {
                        case 0:
                            bundle.putString("from", "bottom_dialog_fragment");
                            // Position 0 (titled add_to) sends add_bookmark, and position 1 (the
                            // history title) opens the bookmark/history screen through
                            // show_bookmark.
                            bundle.putString("action", "add_bookmark");
                            mListener.onFragmentInteraction(bundle);
                            BottomDialogFragment.this.dismiss();
                            break;
                        case 1:
                            bundle.putString("from", "bottom_dialog_fragment");
                            bundle.putString("action", "show_bookmark");
                            mListener.onFragmentInteraction(bundle);
                            BottomDialogFragment.this.dismiss();
                            break;
                        case 2:
                            bundle.putString("from", "bottom_dialog_fragment");
                            bundle.putString("action", "show_download_fragment");
                            mListener.onFragmentInteraction(bundle);
                            BottomDialogFragment.this.dismiss();
                            break;
                        case 3:
                            bundle.putString("from", "bottom_dialog_fragment");
                            bundle.putString("action", "show_settings_fragment");
                            mListener.onFragmentInteraction(bundle);
                            BottomDialogFragment.this.dismiss();
                            break;
                        case 4:
                            bundle.putString("from", "bottom_dialog_fragment");
                            bundle.putString("action", "switch_night_mode");
                            mListener.onFragmentInteraction(bundle);
                            BottomDialogFragment.this.dismiss();
                            break;
                        case 5:
                            bundle.putString("from", "bottom_dialog_fragment");
                            bundle.putString("action", "switch_incognito_mode");
                            mListener.onFragmentInteraction(bundle);
                            BottomDialogFragment.this.dismiss();
                            break;
                        case 6:
                            bundle.putString("from", "bottom_dialog_fragment");
                            bundle.putString("action", "switch_desktop_mode");
                            mListener.onFragmentInteraction(bundle);
                            BottomDialogFragment.this.dismiss();
                            break;
                        case 7:
                            if (isGame == false) {
                                bundle.putString("from", "bottom_dialog_fragment");
                                bundle.putString("action", "open_full_mode");
                                mListener.onFragmentInteraction(bundle);
                            }
                            BottomDialogFragment.this.dismiss();
                            break;
                        case 8:
                            // The only main entry that neither sends an action nor dismisses; it
                            // switches the grid to the second list in place.
                            bottomMenuAdapter.setMenus(secondMenus);
                            isSecondMenu = true;
                            imgBack.setVisibility(View.VISIBLE);
                            mAnimatorSet.start();
                            break;
                        case 9:
                            bundle.putString("from", "bottom_dialog_fragment");
                            bundle.putString("action", "exit_app");
                            mListener.onFragmentInteraction(bundle);
                            BottomDialogFragment.this.dismiss();
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        mBtMenuDown = view.findViewById(R.id.bt_menu_down);
        mBtMenuDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the sheet, which the BottomSheetDialog treats as closing it.
                mBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });
    }


    public void doclick(View view) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // mBehavior was set in onCreateDialog, which runs before onStart. Expanding shows the
        // whole grid at once instead of a peeked part.
        mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }



}
