/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions), which no registry here serves: emits
 * one Permission per name asked, granted as the context's own permission check says.
 */
package com.tbruyelle.rxpermissions;

import android.content.Context;
import android.content.pm.PackageManager;

import rx.Observable;

public class RxPermissions {

    private final Context context;

    private RxPermissions(Context context) {
        this.context = context;
    }

    public static RxPermissions getInstance(Context context) {
        return new RxPermissions(context);
    }

    /**
     * Only checks; shows no system request dialog.
     */
    public Observable<Permission> requestEach(String... permissions) {
        return Observable.from(permissions).map(name -> new Permission(name,
                context.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED));
    }
}
