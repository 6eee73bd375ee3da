/*
 * Lets the user rename the connected drawing board: the edit box starts with the name passed in by
 * the caller, Save is enabled only while the text is non-empty and differs from originalName, and
 * a click sends the name to the device through the drawing manager. The device's reply comes back
 * as a BleEvent on the shared LegacyRxBus, and the subscriber uses saveButton and nameEdit, so
 * onCreate builds the views before subscribing. newName carries the sent name from onClick to the
 * event handler and to onBackPressed, which hands it back to the caller as the activity result.
 * The bus subject is unregistered and re-added through the onResumeCheck and onResumeExtra hooks
 * of BleBaseActivity.
 */
package com.calnefen.rydrawing.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.ByteLengthFilter;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.widget.LoadingButton2;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.connection.DevNamePopup;

import com.calnefen.rydrawing.ble.event.BleEvent;

import app.data.model.LegacyRxBus;
import app.data.model.ResultBase;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

public class ChangeDevNameActivity extends BleBaseActivity implements View.OnClickListener {
    /**
     * Intent extra key used twice: the caller passes the current name under it, and onBackPressed
     * returns the sent name under the same key.
     */
    public static final String EXTRA_CUSTOM_DEV_NAME = "custom_dev_name";
    private ImageView backButton;
    private TextView titleView;
    private TextView signWordView;
    private EditText nameEdit;
    private LoadingButton2 saveButton;
    /**
     * The name Save is compared against; it starts as the intent value, possibly shortened, and
     * becomes each name that is sent, so the same text cannot be sent twice in a row.
     */
    private String originalName;
    /**
     * Null until a rename is sent; it is set back to null when the device rejects it, which makes
     * onBackPressed report RESULT_CANCELED.
     */
    private String newName;
    private InputMethodManager inputMethodManager;
    private RyDrawingManager drawingManager;
    private Observable<BleEvent> bleEventObservable;

    private void onDeviceDisconnected() {
        showDisconnectedToast();
    }

    private void initData() {
        // Must be set before any Save click, because onClick calls requestSetNickName on this
        // manager.
        this.drawingManager = BleManager.getInstance().getDrawingManager();
    }

    private void registerBleEvent() {
        this.bleEventObservable = LegacyRxBus.getInstance().register(BleEvent.class);

        this.addDisposable(this.bleEventObservable
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BleEvent>() {
                    @Override
                    public void accept(BleEvent bleEvent) throws Exception {
                        // Only type 7 events are handled, and a code of 10000 counts as success.
                        // Any other code ends the loading state and clears newName, so the user can
                        // edit and try again.
                        if (bleEvent.getType() == 7) {
                            // On success the cached nickname of the connected device is updated so
                            // other screens see the new name, then onBackPressed closes the screen
                            // and returns newName.
                            if (bleEvent.priority == ResultBase.DEFAULT_PRIORITY) {
                                hideLoading();
                                // Save stays disabled so no second request can start while the
                                // screen is closing.
                                saveButton.setEnabled(false);
                                BleDevice device = BleManager.getInstance().getConnectedBleDevice();
                                if (device != null) {
                                    device.setNickname(newName);
                                }

                                onBackPressed();
                            } else {
                                newName = null;
                                hideLoading();
                            }
                        }
                    }
                }));
    }

    private void initViews() {
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        titleView = findViewById(R.id.title_tv);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(R.string.board_settings_view_band_device_name);
        signWordView = findViewById(R.id.sign_word);
        signWordView.setVisibility(View.VISIBLE);
        signWordView.setText(R.string.board_settings_view_bluetooth_search_device);

        saveButton = findViewById(R.id.save_btn);
        saveButton.setContentText(R.string.common_complete);
        saveButton.setOnClickListener(this);
        saveButton.setEnabled(false);

        nameEdit = findViewById(R.id.rename_edit);
        nameEdit.setHint(R.string.app_settings_private_mode_set_new_psd);
        // Limits typed text to 18 by the byte measure of ByteLengthFilter, which is separate from
        // the 18 character check in onClick.
        nameEdit.setFilters(new InputFilter[]{new ByteLengthFilter(18)});
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The text is not trimmed here. Example: with originalName "Board", typing
                // "Board2" enables Save, deleting back to "Board" or to empty disables it, and
                // "Board " enables it even though onClick trims it back to "Board".
                if (editable.toString().length() > 0 && !editable.toString().equals(originalName)) {
                    saveButton.setEnabled(true);
                } else {
                    saveButton.setEnabled(false);
                }
            }
        });

        originalName = getIntent().getStringExtra(EXTRA_CUSTOM_DEV_NAME);

        // Cut a passed-in name that is longer than the allowed length.
        final int maxBytes = 18;
        // A caller's name can exceed the byte limit because setFilters only filters typed input;
        // getFitLength gives the number of characters that fit in 18 bytes, and on an exception
        // the full name is logged and kept.
        if (ByteLengthFilter.calcLength(originalName, true) > maxBytes) {
            try {
                int fitLength = ByteLengthFilter.getFitLength(originalName, maxBytes);
                originalName = originalName.substring(0, fitLength);
            } catch (Exception e) {
                LogUtils.error("ChangeDevNameActivity", e.getMessage());
            }
        }

        // setText fires afterTextChanged, and since the text equals originalName, Save stays
        // disabled.
        nameEdit.setText(originalName);
        nameEdit.setSelection(originalName.length());
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown 200 ms after posting to the edit box rather than at once, while
        // the layout is still being set up.
        nameEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(nameEdit, InputMethodManager.SHOW_FORCED);
            }
        }, 200);
    }

    private boolean isDeviceConnected() {
        return BleManager.getInstance().isConnected();
    }

    private void showDisconnectedToast() {
        ToastUtil.makeToastFromResource(this, R.string.write_board_state_did_disconnect,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Disables the edit box while a request is pending, so the text cannot change under the sent
     * name.
     */
    protected void showLoading() {
        saveButton.showLoading();
        nameEdit.setEnabled(false);
    }

    protected void hideLoading() {
        saveButton.showContent();
        nameEdit.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_OK with newName whenever it is non-empty, that is, once a rename request
        // has been sent and not rejected. Otherwise the result is RESULT_CANCELED.
        Intent it = null;
        // Hides the keyboard before the screen closes, whether the user backs out or a rename
        // succeeds.
        inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
        if (!TextUtils.isEmpty(newName)) {
            it = new Intent();
            it.putExtra(EXTRA_CUSTOM_DEV_NAME, newName);
            setResult(RESULT_OK, it);
        } else {
            setResult(RESULT_CANCELED);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_btn) {
            onBackPressed();
        } else if (view.getId() == R.id.save_btn) {

            // Leading and trailing spaces are removed before every check and before sending.
            final String name = nameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                return;
            }

            // Counts characters, not bytes, so a name accepted by the 18 byte filter also passes
            // this check.
            if (name.length() > 18) {
                return;
            }

            if (!isDeviceConnected()) {
                ToastUtil.makeToastFromResource(this, R.string.notelist_device_no_connect_tips,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // A name rejected by DevNamePopup shows the same hint string used on the edit box and
            // sends nothing.
            if (!DevNamePopup.isValidDevName(name)) {
                ToastUtil.makeToastFromResource(this, R.string.app_settings_private_mode_set_new_psd,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // Set before sending so the event handler and onBackPressed see the name; updating
            // originalName keeps Save disabled if the text is left unchanged.
            newName = name;
            originalName = name;

            // The answer arrives later as a type 7 BleEvent; showLoading blocks input until then.
            drawingManager.requestSetNickName(name);
            showLoading();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_name);

        // initViews reads the intent and finds the views the later steps use, so it must stay
        // first.
        initViews();
        initData();
        registerBleEvent();
    }

    @Override
    protected void onPause() {
        // Hides the keyboard when the screen loses focus so it does not stay open over the next
        // screen.
        inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
        super.onPause();
    }

    @Override
    protected void onResumeCheck() {
        // Removes this screen's observable from the bus under BleEvent.class; onResumeExtra adds
        // it back.
        LegacyRxBus.getInstance().unregister(BleEvent.class, bleEventObservable);
    }

    @Override
    protected void onResumeExtra() {
        LegacyRxBus.getInstance().addSubject(BleEvent.class, bleEventObservable);
    }

}
