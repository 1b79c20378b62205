// Stand-in for the Facebook SDK 3 response: carries nothing.
package com.facebook;

public class Response {
}
