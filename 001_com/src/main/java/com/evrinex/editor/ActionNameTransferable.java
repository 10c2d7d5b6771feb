/*
 * Carries a single action name as a String through drag and drop or clipboard transfer, under one
 * custom data flavour whose representation class is Action. Only that flavour is offered and
 * accepted, and a request for any other, or for null, raises UnsupportedFlavorException.
 */
package com.evrinex.editor;

import com.evrinex.actions.Action;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

public class ActionNameTransferable implements Transferable {

	/**
	 * This one static flavour is shared by every instance, and drop targets such as CodeBlock test
	 * incoming data against it.
	 */
	public static DataFlavor 	nameFlavour = new DataFlavor(Action.class, "Action Name");
	private String 								name = null;


	/**
	 * Standard constructor.
	 */
	public ActionNameTransferable(String name) {
		super();
		this.name = name;
	}


	/**
	 * Default constructor; deliberately private.
	 */
	private ActionNameTransferable() {
		super();
	}


	@Override
	public Object getTransferData(DataFlavor flavour) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavour)) throw new UnsupportedFlavorException(flavour);
		// The name is returned as given to the constructor, so it may be null.
		return (name);
	}


	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return(new DataFlavor[] { nameFlavour });
	}


	@Override
	public boolean isDataFlavorSupported(DataFlavor flavour) {
		if (flavour != null && flavour.equals(nameFlavour)) return (true);
		return (false);
	}
}
