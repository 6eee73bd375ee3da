/*
 * Developer settings screen with five toggle buttons, each backed by a flag in AppConfig. A click
 * reads the flag, shows a toast chosen by its old value, writes the flipped value and calls
 * refreshStatus, which redraws every button as On in green or Off in red. Two toggles also show an
 * edit box whose text is stored in AppConfig as a URL, with a default stored when the box is empty
 * at switch-on. onBackPressed saves each visible box and will not leave while a visible one is
 * empty. The save-data toggle also switches the drawing manager's debug mode.
 */
package com.calnefen.rydrawing.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.AppConfig;
import com.calnefen.rydrawing.widget.ToastUtil;

public class DebugActivity extends BleBaseActivity implements View.OnClickListener {
    /**
     * Button labels; refreshStatus picks one of them from each flag.
     */
    public static final String VALUE_ON = "On";
    public static final String VALUE_OFF = "Off";
    /**
     * Stored as the shop URL when that toggle is switched on with an empty edit box.
     */
    private static final String DEFAULT_SHOP_URL = "http://qa.store.example/product-wordpad-show";
    private Button saveDataButton;
    private Button deleteButton;
    private Button testServerButton;
    private Button testShopUrlButton;
    private Button officialHostUrlButton;
    private EditText shopUrlEdit;
    private EditText officialHostUrlEdit;

    private void initViews() {
        saveDataButton = findViewById(R.id.save_data_btn);
        saveDataButton.setOnClickListener(this);

        deleteButton = findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(this);

        testServerButton = findViewById(R.id.test_server_btn);
        testServerButton.setOnClickListener(this);

        testShopUrlButton = findViewById(R.id.test_shop_url_btn);
        testShopUrlButton.setOnClickListener(this);

        shopUrlEdit = findViewById(R.id.test_shop_url_et);

        officialHostUrlButton = findViewById(R.id.official_host_url_btn);
        officialHostUrlButton.setOnClickListener(this);

        officialHostUrlEdit = findViewById(R.id.official_host_url_et);

        // Sets every button and edit box from the values AppConfig holds at startup.
        refreshStatus();
    }

    private void refreshStatus() {
        boolean isFirstStartDone = AppConfig.isFirstStartDone();
        // Each button is drawn from its flag alone, so calling this after any change keeps all
        // five in step.
        saveDataButton.setText(isFirstStartDone ? VALUE_ON : VALUE_OFF);
        saveDataButton.setTextColor(isFirstStartDone ? getResources().getColor(R.color.green) :
                getResources().getColor(R.color.red));

        boolean isAgreement = AppConfig.isDataAgreementAccepted();
        deleteButton.setText(isAgreement ? VALUE_ON : VALUE_OFF);
        deleteButton.setTextColor(isAgreement ? getResources().getColor(R.color.green) :
                getResources().getColor(R.color.red));

        boolean isCrashReportEnabled = AppConfig.isCrashReportEnabled();
        testServerButton.setText(isCrashReportEnabled ? VALUE_ON : VALUE_OFF);
        testServerButton.setTextColor(isCrashReportEnabled ? getResources().getColor(R.color.green) :
                getResources().getColor(R.color.red));

        boolean isUTSU = AppConfig.isUTSU();
        testShopUrlButton.setText(isUTSU ? VALUE_ON : VALUE_OFF);
        testShopUrlButton.setTextColor(isUTSU ? getResources().getColor(R.color.green) :
                getResources().getColor(R.color.red));
        // The shop URL box is shown only while its flag is on, which also decides whether
        // onBackPressed saves it.
        shopUrlEdit.setVisibility(isUTSU ? View.VISIBLE : View.GONE);
        String tsusValue = AppConfig.getTsusValue();
        // A null value leaves the box text unchanged, while the server URL below also skips an
        // empty string.
        if (tsusValue != null) {
            shopUrlEdit.setText(tsusValue);
        }

        boolean isUTOP = AppConfig.isUTOP();
        officialHostUrlButton.setText(isUTOP ? VALUE_ON : VALUE_OFF);
        officialHostUrlButton.setTextColor(isUTOP ? getResources().getColor(R.color.green) :
                getResources().getColor(R.color.red));
        officialHostUrlEdit.setVisibility(isUTOP ? View.VISIBLE : View.GONE);
        String serverUrl = AppConfig.getServerUrl();
        if (!TextUtils.isEmpty(serverUrl)) {
            officialHostUrlEdit.setText(serverUrl);
        }
    }

    @Override
    public void onBackPressed() {
        // A visible but empty box makes the method return without calling super, so the screen
        // stays open. The shop URL is stored before the host box is checked, so it is saved even
        // when an empty host box then blocks leaving.
        if (shopUrlEdit.getVisibility() == View.VISIBLE) {
            String inputUrl = shopUrlEdit.getText().toString();
            if (TextUtils.isEmpty(inputUrl)) {
                return;
            } else {
                AppConfig.setTsusValue(inputUrl);
            }
        }

        if (officialHostUrlEdit.getVisibility() == View.VISIBLE) {
            String inputUrl = officialHostUrlEdit.getText().toString();
            if (TextUtils.isEmpty(inputUrl)) {
                return;
            } else {
                AppConfig.setServerUrl(inputUrl);
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.save_data_btn) {
            // The old value picks the toast and the debug mode. Example: with the flag off, debug
            // mode is turned on, then the flag is stored as true.
            boolean isFirstStartDone = AppConfig.isFirstStartDone();
            if (!isFirstStartDone) {
                ToastUtil.makeToastFromText(this, "写字板传输的数据可以在SD卡中ExampleCo/debug文件夹下查看", Toast.LENGTH_SHORT)
                        .show();
                BleManager.getInstance().getDrawingManager().enableDebugMode(true);
            } else {
                ToastUtil.makeToastFromText(this, "程序将不再保存从写字板同步过来的数据！", Toast.LENGTH_SHORT)
                        .show();
                BleManager.getInstance().getDrawingManager().enableDebugMode(false);
            }
            AppConfig.setFirstStartDone(!isFirstStartDone);
            refreshStatus();
        } else if (view.getId() == R.id.delete_btn) {
            boolean isAgreement = AppConfig.isDataAgreementAccepted();
            if (!isAgreement) {
                ToastUtil.makeToastFromText(this, "数据同步完成后写字板上数据将被清除！", Toast.LENGTH_SHORT)
                        .show();
            } else {
                ToastUtil.makeToastFromText(this, "数据同步完成后将不会删除写字板上的数据。", Toast.LENGTH_SHORT)
                        .show();
            }
            // Only the flag and the toast change here; nothing else is told about the new value.
            AppConfig.setDataAgreementAccepted(!isAgreement);
            refreshStatus();
        } else if (view.getId() == R.id.test_server_btn) {
            boolean isCrashReportEnabled = AppConfig.isCrashReportEnabled();
            if (!isCrashReportEnabled) {
                ToastUtil.makeToastFromText(this, "重新启动App后，会连接测试环境！", Toast.LENGTH_SHORT)
                        .show();
            } else {
                ToastUtil.makeToastFromText(this, "重新启动App后，会连接正式环境！", Toast.LENGTH_SHORT)
                        .show();
            }
            AppConfig.setCrashReportEnabled(!isCrashReportEnabled);
            refreshStatus();
        } else if (view.getId() == R.id.test_shop_url_btn) {
            boolean isUTSU = AppConfig.isUTSU();
            if (!isUTSU) {
                ToastUtil.makeToastFromText(this, "开启商城测试链接", Toast.LENGTH_SHORT)
                        .show();
                // On switch-on the current box text is stored, or the default if the box is empty;
                // on switch-off the stored value is left as it is.
                String inputUrl = shopUrlEdit.getText().toString();
                if (!TextUtils.isEmpty(inputUrl)) {
                    AppConfig.setTsusValue(inputUrl);
                } else {
                    AppConfig.setTsusValue(DEFAULT_SHOP_URL);
                }
            } else {
                ToastUtil.makeToastFromText(this, "关闭商城测试链接", Toast.LENGTH_SHORT)
                        .show();
            }
            AppConfig.setUTSU(!isUTSU);
            refreshStatus();
        } else if (view.getId() == R.id.official_host_url_btn) {
            boolean isUTOP = AppConfig.isUTOP();
            if (!isUTOP) {
                ToastUtil.makeToastFromText(this, "开启官网测试链接", Toast.LENGTH_SHORT)
                        .show();
                String inputUrl = officialHostUrlEdit.getText().toString();
                if (!TextUtils.isEmpty(inputUrl)) {
                    AppConfig.setServerUrl(inputUrl);
                } else {
                    // Default host stored when the box is empty at switch-on.
                    AppConfig.setServerUrl("http://qa2.site.example/");
                }
            } else {
                ToastUtil.makeToastFromText(this, "关闭官网测试链接", Toast.LENGTH_SHORT)
                        .show();
            }
            // Written after the URL, so the flag is never on without a stored URL set by this
            // button.
            AppConfig.setUTOP(!isUTOP);
            refreshStatus();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_debug);
        initViews();
    }

}
