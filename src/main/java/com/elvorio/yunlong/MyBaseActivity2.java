package com.elvorio.yunlong;

/**
 * Base of the tab pages and the contact pickers.
 */
public class MyBaseActivity2 extends UIBaseActivity {
}
