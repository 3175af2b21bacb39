package com.example.moni;

import android.app.Activity;

//融券卖出页面
public class ShortSale extends Activity {
}
