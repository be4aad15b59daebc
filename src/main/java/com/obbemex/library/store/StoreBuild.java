/*
 * Collects store settings through a fluent Builder, copies them into a StoreBuild, and then uses
 * buildStore to create the store implementation that matches the chosen IStore.STORE. Calls must
 * come in order: Builder setters, then build(), then buildStore(context), and only then
 * getSingleInstance(). The created store is kept in one static field shared by the whole process.
 * Getters throw NullPointerException when the value they return was never set, so missing settings
 * show up when a value is read, not when build() runs.
 */
package com.obbemex.library.store;

import android.content.Context;

public class StoreBuild {
	private String packageName;
	private String packageNamePro;
	private String samsungSellerId;
	private String playSellerId;
	private String upgradeTitle;
	private String upgradeMessage;
	private String upgradePositiveButton;
	private int iconRes;
	private boolean isPro;
	private IStore.STORE mStore;
	private OnStoreDialogClickListener mOnStoreDialogClickListener;

	/**
	 * Set only by buildStore; each successful call replaces the previous store for every caller of
	 * getSingleInstance.
	 */
	private static IStore iStore;

	/**
	 * Fails fast with NullPointerException until buildStore has run at least once.
	 */
	public static IStore getSingleInstance() {
		if (iStore == null)
			throw new NullPointerException("Required Build to be called");

		return iStore;
	}

	public static class Builder {
		/**
		 * Defaults: Play store, all strings null, no listener, not pro.
		 */
		private IStore.STORE mStore = IStore.STORE.PLAY;
		private String packageName = null;
		private String packageNamePro = null;
		private String samsungSellerId = null;
		private String playSellerId = null;
		private String upgradeTitle = null;
		private String upgradeMessage = null;
		private String upgradePositiveButton = null;
		/**
		 * The value -1 marks the icon as unset; getIconRes rejects any negative value.
		 */
		private int iconRes = -1;
		private boolean isPro = false;

		private OnStoreDialogClickListener mOnStoreDialogClickListener = null;

		public StoreBuild.Builder setIsPro(boolean isPro) {
			this.isPro = isPro;
			return this;
		}

		public StoreBuild.Builder setUpgradeTitle(String upgradeTitle) {
			this.upgradeTitle = upgradeTitle;
			return this;
		}

		public StoreBuild.Builder setUpgradeMessage(String upgradeMessage) {
			this.upgradeMessage = upgradeMessage;
			return this;
		}

		public StoreBuild.Builder setUpgradePositiveButton(
				String upgradePositiveButton) {
			this.upgradePositiveButton = upgradePositiveButton;
			return this;
		}

		public StoreBuild.Builder setIconRes(int iconRes) {
			this.iconRes = iconRes;
			return this;
		}

		public StoreBuild.Builder setStore(IStore.STORE store) {
			mStore = store;
			return this;
		}

		public StoreBuild.Builder setPlaySellerId(String sellerId) {
			playSellerId = sellerId;
			return this;
		}

		public StoreBuild.Builder setOnUpgradeListener(
				OnStoreDialogClickListener unlockLitener) {
			this.mOnStoreDialogClickListener = unlockLitener;
			return this;
		}

		public StoreBuild.Builder setPackageName(String packageName) {
			this.packageName = packageName;
			return this;
		}

		public StoreBuild.Builder setPackageNamePro(String packageName) {
			this.packageNamePro = packageName;
			return this;
		}

		public StoreBuild.Builder setSamsungSellerId(String sellerId) {
			this.samsungSellerId = sellerId;
			return this;
		}

		/**
		 * Copies the builder's fields without checking them, so a StoreBuild with null strings is
		 * allowed here.
		 */
		public StoreBuild build() {
			return new StoreBuild(this);
		}
	}

	/**
	 * Passes this StoreBuild to the chosen store's constructor and records the result in the
	 * static field. For a STORE value outside the three cases it returns null and leaves the
	 * previous static store in place.
	 */
	public IStore buildStore(Context context) {
		switch (mStore) {
		case PLAY:
			iStore = new StorePlay(context, this);
			break;
		case AMAZON:
			iStore = new StoreAmazon(context, this);
			break;
		case SAMSUNG:
			iStore = new StoreSamsung(context, this);
			break;
		default:
			return null;
		}
		return iStore;
	}

	public StoreBuild(Builder builder) {
		packageName = builder.packageName;
		packageNamePro = builder.packageNamePro;
		samsungSellerId = builder.samsungSellerId;
		playSellerId = builder.playSellerId;
		upgradeTitle = builder.upgradeTitle;
		upgradeMessage = builder.upgradeMessage;
		upgradePositiveButton = builder.upgradePositiveButton;
		iconRes = builder.iconRes;
		isPro = builder.isPro;
		mStore = builder.mStore;
		mOnStoreDialogClickListener = builder.mOnStoreDialogClickListener;
	}

	/**
	 * The label goes only into the exception message; an empty string counts as set because only
	 * null is checked.
	 */
	private void checkIfNull(String data, String input) {
		if (input == null)
			throw new NullPointerException(data + " cannot be null");
	}

	/**
	 * These setters change this instance after build(), so values can be filled in or replaced
	 * after construction.
	 */
	public void setUpgradeListener(
			OnStoreDialogClickListener mOnStoreDialogClick) {
		this.mOnStoreDialogClickListener = mOnStoreDialogClick;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setPackageNamePro(String packageNamePro) {
		this.packageNamePro = packageNamePro;
	}

	public void setSamsungSellerId(String samsungSellerId) {
		this.samsungSellerId = samsungSellerId;
	}

	public void setPlaySellerId(String playSellerId) {
		this.playSellerId = playSellerId;
	}

	public OnStoreDialogClickListener getStoreListener() {
		checkIfNull("Upgrade Title", upgradeTitle);
		return mOnStoreDialogClickListener;
	}

	public String getUpgradeTitle() {
		checkIfNull("Upgrade Title", upgradeTitle);
		return upgradeTitle;
	}

	public String getUpgradeMessage() {
		checkIfNull("Upgrade Message", upgradeMessage);
		return upgradeMessage;
	}

	public String getUpgradePositiveButton() {
		checkIfNull("Upgrade Positive Button", upgradePositiveButton);
		return upgradePositiveButton;
	}

	/**
	 * With the default -1 this throws; 0 and any positive value are returned as they are.
	 */
	public int getIconRes() {
		if (iconRes < 0)
			throw new NullPointerException("Icon res must be set");

		return iconRes;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public String getPackageName() {
		checkIfNull("package name", packageName);
		return packageName;
	}

	public String getPackageNamePro() {
		checkIfNull("package name pro", packageNamePro);
		return packageNamePro;
	}

	public String getSamsungSellerId() {
		checkIfNull("samsung seller id", samsungSellerId);
		return samsungSellerId;
	}

	public String getPlaySellerId() {
		checkIfNull("Play Seller id", playSellerId);
		return playSellerId;
	}

	/**
	 * Needs no check because the field is a primitive that defaults to false in the Builder.
	 */
	public boolean isPro() {
		return isPro;
	}
}
