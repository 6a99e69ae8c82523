// Stand-in for the Facebook SDK (see FacebookSdk): the error a share reports.
package com.facebook;

public class FacebookException extends RuntimeException {
}
