package com.brirerex.easy3.application.config_page;

/**
 * One row of the configuration list. Type selects its layout in EasyConfigItemsAdapter. An
 * operation whose listener was not given does nothing and returns false.
 */
public class EasyConfigItem
{
	/* item types */
	public class eItemType {
		/**
		 * Values 0 to 4 double as adapter view types and must stay below getViewTypeCount().
		 */
		public static final int headerItem	= 0;
		public static final int simpleItem	= 1;
		public static final int editableItem= 2;
		public static final int counterItem = 3;
		public static final int actionItem	= 4;
		public static final int unknown		= 255;
	}


	/* listeners called by the item operations */
	public interface WriteListener {
		public void onWrite(int value);
	}
	public interface ActionListener {
		public void onAction();
	}
	public interface ReadListener {
		public void onRead(EasyConfigItem thisItem);
	}
	public interface ResetListener {
		public void onReset();
	}


	/* private members */
	private String 			mName = "";
	private String 			mValueAsString = "";
	private WriteListener 	mWriteListener = null;
	private ActionListener 	mActionListener = null;
	private ReadListener 	mReadListener = null;
	private ResetListener 	mResetListener = null;
	/**
	 * Keep this non-null: the adapter unboxes isEnabled() into View.setEnabled.
	 */
	private Boolean			mEnabled = false;
	public int				Type = eItemType.unknown;



	public EasyConfigItem(int type, String name)
	{
		// store data
		this.Type = type;
		this.mName = name;
		this.mEnabled = false;
	}

	public EasyConfigItem(int type, String name, ActionListener listener) {
		// store data
		this.Type = type;
		this.mName = name;
		this.mEnabled = false;

		// link listener
		this.mActionListener = listener;
	}

	public EasyConfigItem(int type, String name, ReadListener listener) {
		// store data
		this.Type = type;
		this.mName = name;
		this.mEnabled = false;

		// link listener
		this.mReadListener = listener;
	}

	public EasyConfigItem(int type, String name, ReadListener readListener, WriteListener writeListener) {
        // store data
        this.Type = type;
        this.mName = name;
		this.mEnabled = false;

        // link listeners
		this.mReadListener = readListener;
        this.mWriteListener = writeListener;
    }

	public EasyConfigItem(int type, String name, ResetListener resetListener, ReadListener readListener)
	{
		// store data
		this.Type = type;
		this.mName = name;
		this.mEnabled = false;

		// link listeners
		this.mResetListener = resetListener;
		this.mReadListener = readListener;
	}


	public String 	getName()	{ return(mName); }

	// methods to set the string version of the value of this item
	public void 	setValueAsString(String valueAsString)	{ this.mValueAsString = valueAsString; }
	/**
	 * An empty value reads as "n/a"; a null value is returned as null.
	 */
	public String 	getValueAsString()	{ return ((!"".equals(mValueAsString)) ? mValueAsString : "n/a"); }


	// methods to enable or not the item (provide write feature ?)
	public void 	setEnabled(Boolean isEnabled) { mEnabled = isEnabled; }
	public Boolean 	isEnabled() { return mEnabled; }

	// public method to call to write a value (if available)
    public Boolean 	writeValue(int valueToWrite) {

        // true only means the listener was called, not that the device accepted the value.
        if(mWriteListener != null) {
            mWriteListener.onWrite(valueToWrite);
			return(true);
		}

		return false;
    }
	
	
	// public method to call to reset a value (if available)
    public Boolean 	resetValue() {

        if(mResetListener != null) {
            mResetListener.onReset();
			return(true);
		}

		return false;
    }

	// public method to call to on action (if available)
	public Boolean 	doAction() {

		if(mActionListener != null) {
			mActionListener.onAction();
			return(true);
		}

		return false;
	}

	public Boolean 	updateValue() {

		if(mReadListener != null) {
			// The listener gets this item so it can store the read result with setValueAsString.
			mReadListener.onRead(this);
			return(true);
		}

		return false;
	}


}
