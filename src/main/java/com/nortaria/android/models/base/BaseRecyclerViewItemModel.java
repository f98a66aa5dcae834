package com.nortaria.android.models.base;

/**
 * Shary
 * Base model class for Adapter
 */
public class BaseRecyclerViewItemModel {
}
