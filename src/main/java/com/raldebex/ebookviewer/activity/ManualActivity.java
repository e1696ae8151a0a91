package com.raldebex.ebookviewer.activity;
public class ManualActivity extends android.app.Activity {}
