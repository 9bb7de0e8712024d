/*
 * An empty class that declares no fields or methods.
 */
package com.zenvino.androidmediaplayer;

public class DataBindingInfo {
}
