// Stand-in for XFrame's XActivity: sets the layout, then initData and initView; forwards permission results.
package com.youth.xframe.base;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import com.youth.xframe.utils.permission.XPermission;

public abstract class XActivity extends AppCompatActivity {
    public abstract int getLayoutId();

    public abstract void initData(Bundle savedInstanceState);

    public abstract void initView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initData(savedInstanceState);
        initView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        XPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
