/*
 * Lets an Activity hand its activity results to an implementing object.
 */
package com.evrinix.recovery.check;

import android.content.Intent;

public interface IActivityResult {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
