/*
 * Runs the spin-the-wheel screen: a tap on the spin button first asks the server through
 * LoadGetSpin whether this user may spin and whether the spin should win, and a refused spin opens
 * the deposit screen instead. An allowed spin stops the wheel on a random positive or negative
 * segment according to that answer. When the wheel stops, the segment's amount goes to the server
 * through LoadSendSpinResult, and the returned wallet and winning totals are copied into
 * SharedPref, Constants.itemUser and the MainActivity labels before a result dialog appears.
 */
package com.app.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.app.asyncTask.LoadGetSpin;
import com.app.asyncTask.LoadSendSpinResult;
import com.app.interfaces.GetSpinListener;
import com.app.interfaces.SpinResultListener;
import com.app.spinandwin.MainActivity;
import com.app.utils.Constants;
import com.app.utils.Methods;
import com.app.utils.SharedPref;
import com.play.spinnwin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import rubikstudio.library.LuckyWheelView;
import rubikstudio.library.model.LuckyItem;

public class FragmentHome extends Fragment {

    LuckyWheelView luckyWheelView;
    List<LuckyItem> data;
    AppCompatImageView iv_spin;
    MediaPlayer mediaPlayer;

    /**
     * Hold indices into data, split by the sign of each segment's amount; addData fills both, and
     * getRandom draws from them.
     */
    ArrayList<Integer> arrayListPositive, arrayListNegative;

    /**
     * Set from the server's canWin answer just before each spin, and read by getRandom.
     */
    Boolean can_win = false;

    SharedPref sharedPref;
    ProgressDialog progressDialog;
    Methods methods;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        methods = new Methods(getActivity());
        sharedPref = new SharedPref(getActivity());
        luckyWheelView = rootView.findViewById(R.id.luckyWheel);
        iv_spin = rootView.findViewById(R.id.iv_spin);

        arrayListPositive = new ArrayList<>();
        arrayListNegative = new ArrayList<>();

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.loading));

        data = new ArrayList<>();
        addData();
        luckyWheelView.setData(data);
        // Touch is disabled so the wheel can only be started through the button, which goes
        // through the server check first.
        luckyWheelView.setRound(4);
        luckyWheelView.setTouchEnabled(false);

        luckyWheelView.setLuckyRoundItemSelectedListener(new LuckyWheelView.LuckyRoundItemSelectedListener() {
            @Override
            public void LuckyRoundItemSelected(int index) {
                // The index reported by the wheel is the position in data, so the amount sent is
                // that segment's text, for example "-300" for index 2.
                String win_amount = data.get(index).topText;
                loadWinResult(win_amount);
            }
        });

        iv_spin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadCanWin();
            }
        });

        return rootView;
    }

    /**
     * Reports a finished spin and applies the server's totals; isWin is sent as "true" for every
     * result, and only the sign of winamt carries a loss.
     */
    private void loadWinResult(String win_amount) {
        if (methods.isNetworkAvailable()) {
            Map<String, String> params = new HashMap<>();
            params.put("userid", Constants.itemUser.getId());
            params.put("isWin", "true");
            params.put("winamt", win_amount);
            params.put("imeiNo", Constants.IMEINumber);
            Log.e("aaa - send", params.toString());
            LoadSendSpinResult loadSendSpinResult = new LoadSendSpinResult(new SpinResultListener() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onEnd(String success, Boolean isCallSuccess, int walletAmount, int winAmount) {
                	// The reply can arrive after the fragment has left its activity, and then no
                	// dialog or view work is done.
                	if (getActivity() != null) {
                		progressDialog.dismiss();

		                if (success.equals("1")) {

		                    sharedPref.setWinAmount(winAmount);
		                    sharedPref.setWalletAmount(walletAmount);

		                    Constants.itemUser.setWinAmount(winAmount);
		                    Constants.itemUser.setWalletAmount(walletAmount);

		                    ((MainActivity) getActivity()).tv_wallet.setText("\u20b9 " + Constants.itemUser.getWalletAmount());
		                    ((MainActivity) getActivity()).tv_winning.setText("\u20b9 " + Constants.itemUser.getWinAmount());

		                    // win_amount is the segment text, which addData fills only with
		                    // integer strings, so parsing it gives the signed amount for the
		                    // dialog.
		                    showCustomDialog(Integer.parseInt(win_amount));
		                } else {
		                    Toast.makeText(getActivity(), getString(R.string.err_server_no_conn), Toast.LENGTH_SHORT).show();
		                }
	                }
                }
            }, params);
            loadSendSpinResult.execute();

        } else {
            Toast.makeText(getActivity(), getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the server before each spin; success "1" with isCallSuccess true spins, success "1"
     * with isCallSuccess false opens the deposit screen, and any other success value shows a
     * server error.
     */
    private void loadCanWin() {
        if (methods.isNetworkAvailable()) {
            Map<String, String> params = new HashMap<>();
            params.put("userid", Constants.itemUser.getId());
            params.put("imeiNo", Constants.IMEINumber);

            LoadGetSpin loadGetSpin = new LoadGetSpin(new GetSpinListener() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onEnd(String success, Boolean isCallSuccess, String message, Boolean isFirstSpin, Boolean canWin, int walletAmount) {
                	if (getActivity() != null) {
						progressDialog.dismiss();

						if (success.equals("1")) {
							if (isCallSuccess) {
								can_win = canWin;
								spin();
							} else {
								FragmentAddMoney fragmentAddMoney = new FragmentAddMoney();
								loadFrag(fragmentAddMoney, getResources().getString(R.string.deposit), getFragmentManager());
							}
						} else {
							Toast.makeText(getActivity(), getString(R.string.err_server_no_conn), Toast.LENGTH_SHORT).show();
						}
					}
                }
            }, params);
            loadGetSpin.execute();
        } else {
            Toast.makeText(getActivity(), getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }

    private void spin() {
        // The target index is chosen before the animation starts, so the visible stop position is
        // decided by can_win rather than by the wheel.
        luckyWheelView.startLuckyWheelWithTargetIndex(getRandom());
        playSpinSound();
    }

    /**
     * Shows the outcome for a signed amount; a loss prints its absolute value, so -300 appears as
     * 300.
     */
    private void showCustomDialog(int winAmount) {
        Dialog dialog_request = new Dialog(getActivity());
        dialog_request.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_request.setContentView(R.layout.layout_dialog);
        // Height is set to the screen width, which makes the dialog square on a portrait screen.
        dialog_request.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, methods.getScreenWidth());
        dialog_request.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        RelativeLayout rv_dialog = dialog_request.findViewById(R.id.rv_dialog);
        TextView tv_1 = dialog_request.findViewById(R.id.tv_dialog_1);
        TextView tv_2 = dialog_request.findViewById(R.id.tv_dialog_2);

        rv_dialog.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, methods.getScreenWidth()));

        if (winAmount > 0) {
            tv_1.setText("Congratulations, You've Won " + getString(R.string.currency) + winAmount);
            tv_2.setText("Winning is created in your wallet, which you can withdraw later");
        } else {
            tv_1.setText("Unfortunately, You've Lost " + getString(R.string.currency) + (-winAmount));
            tv_2.setText("Better luck next time");
        }
        dialog_request.show();
    }

    /**
     * Clears the back stack, then, for any screen other than home, hides the fragment at the
     * position equal to the back stack count, adds f1 over it and records it on the back stack so
     * Back returns. The home screen replaces the container without a back stack entry.
     * commitAllowingStateLoss lets the commit run even after state has been saved, at the cost of
     * losing it if the activity is restored.
     */
    public void loadFrag(Fragment f1, String name, FragmentManager fm) {
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
        FragmentTransaction ft = fm.beginTransaction();
        if (!name.equals(getString(R.string.home))) {
            ft.hide(fm.getFragments().get(fm.getBackStackEntryCount()));
            ft.add(R.id.frame_layout, f1, name);
            ft.addToBackStack(name);
        } else {
            ft.replace(R.id.frame_layout, f1, name);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Builds the 20 segments in wheel order and records each index in the positive or negative
     * list by the sign of its amount. Reordering, adding or removing segments changes both lists
     * and the bounds used in getRandom.
     */
    private void addData() {

        LuckyItem luckyItem0 = new LuckyItem();
        luckyItem0.topText = "100";
        luckyItem0.color = 0xffE43A35;
        data.add(luckyItem0);
        arrayListPositive.add(0);

        LuckyItem luckyItem1 = new LuckyItem();
        luckyItem1.topText = "500";
        luckyItem1.color = 0xff465A63;
        data.add(luckyItem1);
        arrayListPositive.add(1);

        LuckyItem luckyItem2 = new LuckyItem();
        luckyItem2.topText = "-300";
        luckyItem2.color = 0xffF08A14;
        data.add(luckyItem2);
        arrayListNegative.add(2);

        LuckyItem luckyItem3 = new LuckyItem();
        luckyItem3.topText = "1200";
        luckyItem3.color = 0xff01ABC2;
        data.add(luckyItem3);
        arrayListPositive.add(3);

        LuckyItem luckyItem4 = new LuckyItem();
        luckyItem4.topText = "700";
        luckyItem4.color = 0xff7BB03E;
        data.add(luckyItem4);
        arrayListPositive.add(4);

        LuckyItem luckyItem5 = new LuckyItem();
        luckyItem5.topText = "200";
        luckyItem5.color = 0xffE43A35;
        data.add(luckyItem5);
        arrayListPositive.add(5);

        LuckyItem luckyItem6 = new LuckyItem();
        luckyItem6.topText = "-500";
        luckyItem6.color = 0xff465A63;
        data.add(luckyItem6);
        arrayListNegative.add(6);

        LuckyItem luckyItem7 = new LuckyItem();
        luckyItem7.topText = "1500";
        luckyItem7.color = 0xffF08A14;
        data.add(luckyItem7);
        arrayListPositive.add(7);

        LuckyItem luckyItem8 = new LuckyItem();
        luckyItem8.topText = "900";
        luckyItem8.color = 0xff01ABC2;
        data.add(luckyItem8);
        arrayListPositive.add(8);

        LuckyItem luckyItem9 = new LuckyItem();
        luckyItem9.topText = "-100";
        luckyItem9.color = 0xff7BB03E;
        data.add(luckyItem9);
        arrayListNegative.add(9);

        LuckyItem luckyItem10 = new LuckyItem();
        luckyItem10.topText = "300";
        luckyItem10.color = 0xffE43A35;
        data.add(luckyItem10);
        arrayListPositive.add(10);

        LuckyItem luckyItem11 = new LuckyItem();
        luckyItem11.topText = "1400";
        luckyItem11.color = 0xff465A63;
        data.add(luckyItem11);
        arrayListPositive.add(11);

        LuckyItem luckyItem12 = new LuckyItem();
        luckyItem12.topText = "800";
        luckyItem12.color = 0xffF08A14;
        data.add(luckyItem12);
        arrayListPositive.add(12);

        LuckyItem luckyItem13 = new LuckyItem();
        luckyItem13.topText = "-400";
        luckyItem13.color = 0xff01ABC2;
        data.add(luckyItem13);
        arrayListNegative.add(13);

        LuckyItem luckyItem14 = new LuckyItem();
        luckyItem14.topText = "1300";
        luckyItem14.color = 0xff7BB03E;
        data.add(luckyItem14);
        arrayListPositive.add(14);

        LuckyItem luckyItem15 = new LuckyItem();
        luckyItem15.topText = "600";
        luckyItem15.color = 0xffE43A35;
        data.add(luckyItem15);
        arrayListPositive.add(15);

        LuckyItem luckyItem16 = new LuckyItem();
        luckyItem16.topText = "1100";
        luckyItem16.color = 0xff465A63;
        data.add(luckyItem16);
        arrayListPositive.add(16);

        LuckyItem luckyItem17 = new LuckyItem();
        luckyItem17.topText = "-200";
        luckyItem17.color = 0xffF08A14;
        data.add(luckyItem17);
        arrayListNegative.add(17);

        LuckyItem luckyItem18 = new LuckyItem();
        luckyItem18.topText = "1000";
        luckyItem18.color = 0xff01ABC2;
        data.add(luckyItem18);
        arrayListPositive.add(18);

        LuckyItem luckyItem19 = new LuckyItem();
        luckyItem19.topText = "400";
        luckyItem19.color = 0xff7BB03E;
        data.add(luckyItem19);
        arrayListPositive.add(19);
    }

    /**
     * Draws a bound below the size of the chosen list: 15 positive indices and 5 negative ones, so
     * nextInt(15) and nextInt(5) can reach every entry and never go past the end. For example, a
     * draw of 2 from the negative list gives index 9, the "-100" segment.
     */
    private int getRandom() {
        // A new generator is seeded from the current time on each call.
        Random random = new Random(System.currentTimeMillis());
        int number;
        if (can_win) {
            number = arrayListPositive.get(random.nextInt(15));
        } else {
            number = arrayListNegative.get(random.nextInt(5));
        }
        return number;
    }

    /**
     * Replaces any previous player with a fresh one, loads the asset sound and starts it, printing
     * any failure so that the spin itself still goes on.
     */
    public void playSpinSound() {

        try {

            // A playing player is stopped before release; in both branches the old player is
            // released before the new one is created, so only one is held.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
            } else {
                if (mediaPlayer != null) mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
            }

            // Packaged assets are opened through a descriptor with an offset and length, which
            // setDataSource needs in order to read the sound inside the app package.
            AssetFileDescriptor descriptor = getActivity().getAssets().openFd("spin.mpeg");

            mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(),
                    descriptor.getLength());

            // The descriptor can be closed here because setDataSource has already been handed the
            // file descriptor range.
            descriptor.close();

            // prepare runs synchronously on this thread, so start is valid afterwards.
            mediaPlayer.prepare();
            mediaPlayer.setLooping(false);

            (new Handler()).postDelayed(new Runnable() {

                @Override
                public void run() {
                    mediaPlayer.start();
                }
            }, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
