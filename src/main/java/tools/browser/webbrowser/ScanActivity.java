/*
 * Scans QR and bar codes from the camera or from a picked gallery image. CaptureHelper drives the
 * preview and decoding, and the activity forwards its lifecycle steps and touch events to it, so
 * the helper must be built in onCreate before any of them run. A gallery pick first requests
 * storage permission, then opens an image picker under request code 3. The chosen file is decoded
 * on a new thread, and its text is returned to the caller under "SCAN_RESULT". The flashlight
 * button toggles the torch by editing the open camera's parameters.
 */
package tools.browser.webbrowser;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.king.zxing.CaptureHelper;
import com.king.zxing.OnCaptureCallback;
import com.king.zxing.ViewfinderView;
import com.king.zxing.camera.CameraConfigurationUtils;
import com.king.zxing.util.CodeUtils;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.List;

import tools.browser.webbrowser.utils.UriUtils;

public class ScanActivity extends AppCompatActivity implements OnCaptureCallback {

    private SurfaceView surfaceView;

    private ViewfinderView viewfinderView;

    private CaptureHelper mCaptureHelper;
    private ImageView imgGallery;
    private ImageView imgHistory;
    private ImageView imgFlashlight;
    /**
     * Holds the state the button last asked for. It is not read back from the camera, so it can
     * disagree with the torch when setTorch returns early.
     */
    private boolean torchOpened = false;
    private View ivTorch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        surfaceView = findViewById(R.id.surfaceView);
        viewfinderView = findViewById(R.id.viewfinderView);

        imgFlashlight = findViewById(R.id.flashlight);
        imgFlashlight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The state and icon flip even when setTorch finds no open camera and does
                // nothing.
                torchOpened = !torchOpened;
                setTorch(torchOpened);
                if (torchOpened) {
                    imgFlashlight.setImageResource(R.drawable.ic_flashlight_on);
                } else {
                    imgFlashlight.setImageResource(R.drawable.ic_flashlight);
                }
            }
        });

        imgGallery = findViewById(R.id.gallery);
        imgGallery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker opens only once READ_EXTERNAL_STORAGE is granted; a denial just shows
                // a short toast.
                AndPermission.with(ScanActivity.this)
                        .runtime()
                        .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .onGranted(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> data) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_PICK);
                                intent.setType("image/*");
                                // onActivityResult checks for this request code 3 before passing
                                // the picked image to parsePhoto.
                                startActivityForResult(intent, 3);
                            }
                        })
                        .onDenied(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> data) {
                                Toast.makeText(ScanActivity.this, "需要权限", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .start();
            }
        });

        mCaptureHelper = new CaptureHelper(this, surfaceView, viewfinderView, null);
        //设置回调，扫描结果处理回调
        mCaptureHelper.setOnCaptureCallback(this);

        mCaptureHelper.onCreate();

        //震动
        mCaptureHelper.vibrate(true)
                //全屏扫描
                .fullScreenScan(true)
                //支持扫描 二维码/条形码 垂直方向的码
                .supportVerticalCode(false)
                //支持图片/二维码亮度反转识别，即支持白底黑码/黑底白码识别
                .supportLuminanceInvert(true)
                //是否连续扫描
                .continuousScan(false);
    }
    /**
     * Does nothing when the helper or its open camera is missing, for example before the preview
     * starts. Otherwise it reads the current parameters, sets the torch on them and writes them
     * all back, so other camera settings keep their values.
     */
    public void setTorch(boolean enable) {
        if (mCaptureHelper == null){
            Log.d("scan","helper is null");
            return;
        }else if (mCaptureHelper.getCameraManager().getOpenCamera() == null){
            Log.d("scan","manager is null");
            return;
        }
        Camera camera = mCaptureHelper.getCameraManager().getOpenCamera().getCamera();
        Camera.Parameters parameters = camera.getParameters();
        CameraConfigurationUtils.setTorch(parameters, enable);
        camera.setParameters(parameters);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle callback is passed on so the helper follows the activity's state.
        mCaptureHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCaptureHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCaptureHelper.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event also reaches the helper, but the normal handling still decides the return
        // value.
        mCaptureHelper.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onResultCallback(String result) {
        //return true 表示拦截，将不自动执行后续逻辑，为false 表示不拦截
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("QrScan", "ret = " + resultCode);
        // A cancelled pick or missing data is ignored, and the scanner stays open.
        if (resultCode == Activity.RESULT_OK && null != data) {
            if (requestCode == 3) {
                parsePhoto(data);
            }
        }
    }

    private void parsePhoto(Intent data) {
        final String path = UriUtils.INSTANCE.getImagePath(this, data);
        Log.d("QrScan", "path:" + path);
        // A null or empty path, when the picked URI gives no file path, ends here silently with
        // the scanner still open.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        //异步解析
        asyncThread(new Runnable() {
            @Override
            public void run() {
                // Decoding a file can be slow, so it runs on a worker thread. A decoded text is
                // passed back with RESULT_OK; an image with no code gives RESULT_CANCELED.
                final String result = CodeUtils.parseCode(path);
                // setResult and finish act on the activity, so they are posted back to the main
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Log.d("QrScan", "result:" + result);
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("SCAN_RESULT", result);
                        setResult(result != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, returnIntent);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * 异步线程
     */
    private void asyncThread(Runnable runnable) {
        // Each call starts a new, unpooled thread. Its runnable holds the activity until decoding
        // finishes.
        new Thread(runnable).start();
    }

}
