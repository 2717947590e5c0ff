/*
 * Activity with no content of its own; onCreate runs only the BaseActivity setup.
 */
package com.quarera.lalala;

import android.os.Bundle;

public class MainMapActivity extends BaseActivity {

  private static final String TAG = "MainMapActivity";


  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
}
