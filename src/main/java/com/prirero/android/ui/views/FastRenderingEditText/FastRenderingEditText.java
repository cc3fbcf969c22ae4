package com.prirero.android.ui.views.FastRenderingEditText;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.prirero.android.helpers.DeviceHelper;

/**
 * Text editor view which doesn't render whole text but only the current page of it.
 */
public class FastRenderingEditText extends EditText {
	
	private static final String TAG = FastRenderingEditText.class.getSimpleName();

	private PageSystem pageSystem;
	private LineUtils lineUtils;

	// Holders for previous states
	private int firstVisibleIndex;
	// No page narrows the visible range, so it spans the whole text and a kept cursor stays put
	private int lastVisibleIndex = Integer.MAX_VALUE;
	private int lineCount;
	private int startingLine;
	
	public FastRenderingEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupEditor();
	}

	private void setupEditor() {
		// Focus is taken at construction; the keyboard is then opened once the view is attached.
		requestFocus();

		lineUtils = new LineUtils();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		DeviceHelper.showKeyboard(getContext(), this);
	}

	/**
	 * Splits the text into pages and shows the current page.
	 * @param text full text
	 */
	public void setText(final String text) {
		// Replaces the paging state, so any previous pages and the starting line are discarded.
		pageSystem = new PageSystem(text);
		replaceTextKeepCursor(pageSystem.getCurrentPageText());
	}

	/**
	 * changes current text state
	 * @param text text to put instead initial, or null to keep the current editable text
	 */
	public void replaceTextKeepCursor(String text) {
		
		int cursorPos; // Selection start
		int cursorPosEnd; // Selection end

		// If new text passed the cursor is reset to zero because text will be changed
		if (text != null) {
			cursorPos = 0;
			cursorPosEnd = 0;
		} else {
		
			// Otherwise keep the current selection
			cursorPos = getSelectionStart();
			cursorPosEnd = getSelectionEnd();
		}
		
		// Determine what to set as text: 
		// if new text passed, just reset cursor position
		// if user was editing(inserting/modifing text) then grap whole 
		// text provided by Android's native editing carriage 
		super.setText(text == null ? getEditableText() : text);
				
		// Check if cursor was inside visible range
		boolean cursorInVisibleRange = cursorPos >= firstVisibleIndex && cursorPos <= lastVisibleIndex;
		
		// Create next position dependent on current cursor position
		int newCursorPositionDependent = cursorInVisibleRange ? cursorPos : firstVisibleIndex; 
		
		// Set cursor position
		if (newCursorPositionDependent > -1 && newCursorPositionDependent <= length()) {
			
			// When text selected 
			if(cursorPosEnd != cursorPos) { 
				
				// restore selection
				setSelection(cursorPos, cursorPosEnd); 
				
			} else {
				
				// Set cursor on saved or start position
				setSelection(newCursorPositionDependent);
			}			
		}
	}

	@Override
	public void onDraw(@NonNull Canvas canvas) {
		
		// When page or number of lines changed, update the line info
		if (pageSystem != null && (lineCount != getLineCount() || startingLine != pageSystem.getStartingLine())) {
			startingLine = pageSystem.getStartingLine();
			lineCount = getLineCount();
			lineUtils.updateHasNewLineArray(pageSystem.getStartingLine(), lineCount, getLayout(), getText().toString());
		}

		super.onDraw(canvas);
	}

	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		return super.onTextContextMenuItem(id);
	}
}
