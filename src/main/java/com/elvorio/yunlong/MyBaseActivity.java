package com.elvorio.yunlong;

/**
 * Base of the stand-alone screens.
 */
public class MyBaseActivity extends UIBaseActivity {
}
