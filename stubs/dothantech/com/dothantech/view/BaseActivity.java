/*
 * Replacement written for this project for outside code no registry serves
 * (com.dothantech.view.BaseActivity); called members only.
 */
package com.dothantech.view;

import android.app.Activity;

/**
 * Activity base the printer engine recognises when asking for permissions.
 */
public class BaseActivity extends Activity {
}
