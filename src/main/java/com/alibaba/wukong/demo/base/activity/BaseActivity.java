/*
 * Plain Activity subclass with no members of its own.
 */
package com.alibaba.wukong.demo.base.activity;

import android.app.Activity;

public class BaseActivity extends Activity {

}
