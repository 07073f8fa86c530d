/*
 * Fixed ten-row model whose elements are all TRUE; CPURegisterRenderer picks each row's content by
 * index, so the value is only a placeholder.
 */
package bk2010.gui.debugger;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

public class RegisterListModel implements ListModel<Boolean> {

	@Override
	public void addListDataListener(ListDataListener l) { }

	@Override
	public Boolean getElementAt(int index) {
		return Boolean.TRUE;
	}

	@Override
	public int getSize() {
		return 10;
	}

	@Override
	public void removeListDataListener(ListDataListener l) { }

}
