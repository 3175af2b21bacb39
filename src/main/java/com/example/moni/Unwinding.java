package com.example.moni;

import android.app.Activity;

//还券平仓页面
public class Unwinding extends Activity {
}
