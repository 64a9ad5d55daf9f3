package com.valrotra.client.gui.tools;

import com.valrotra.client.gui.GuiSettings;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import javax.swing.plaf.TextUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.View;

import org.apache.log4j.Logger;

/**
 * Highlight painter with a vertical two-colour gradient and an optional outline; separate colours
 * are used for focused and unfocused text components.
 */
public class ECSHighlightPainter implements Highlighter.HighlightPainter {
	private enum WholeLineMode {
		Never, WrappedLines, Always
	}

	private static final Logger log = Logger.getLogger(ECSHighlightPainter.class);

	private WholeLineMode wholeLineMode;

	private final boolean showBorder;
	private final Color highlightFocusedDarkside;
	private final Color highlightFocusedBrightside;
	private final Color highlightFocusedBorderColor;
	private final Color highlightNotFocusedDarkside;
	private final Color highlightNotFocusedBrightside;
	private final Color highlightNotFocusedBorderColor;

	public ECSHighlightPainter() {
		String wholeLineModeValue = GuiSettings.getTextHighlightWholeLineMode();
		try {
			// An unknown setting value falls back to Never and is logged, so it does not stop the
			// painter from being built.
			wholeLineMode = WholeLineMode.valueOf(wholeLineModeValue);
		}
		catch (IllegalArgumentException e) {
			log.error("Value '" + wholeLineModeValue + "' of setting 'text-highlight-wholelinemode" +
					"' is not allowed. Allowed values are: " + Arrays.toString(WholeLineMode.values()));
			wholeLineMode = WholeLineMode.Never;
		}

		showBorder = GuiSettings.isTextHighlightShowBorder();

		boolean useGradient = GuiSettings.isTextHighlightUseGradient();

		Color focusColor = GuiSettings.getTextHighlightFocusedColor();
		// With a gradient, alpha runs from 250 at the darker side to 150 at the brighter side;
		// without one, both sides use 200, so the fill is flat.
		highlightFocusedDarkside = getColorWithAlpha(focusColor, useGradient ? 250 : 200);
		highlightFocusedBrightside = getColorWithAlpha(focusColor, useGradient ? 150 : 200);
		highlightFocusedBorderColor = GuiSettings.getTextHighlightFocusedBorderColor();

		Color notFocusColor = GuiSettings.getTextHighlightNotFocusedColor();
		highlightNotFocusedDarkside = getColorWithAlpha(notFocusColor, useGradient ? 250 : 200);
		highlightNotFocusedBrightside = getColorWithAlpha(notFocusColor, useGradient ? 150 : 200);
		highlightNotFocusedBorderColor = GuiSettings.getTextHighlightNotFocusedBorderColor();
	}

	private Color getColorWithAlpha(Color color, int alpha) {
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
	}

	@Override
	public void paint(Graphics g, int selectionStart, int selectionEnd, Shape bounds, JTextComponent textComponent) {
		int startY;
		int endY;
		Area area;
		try {
			// The clip is grown by one line above and below so rectangles on lines cut by the clip
			// are still kept and the combined area keeps its shape at the clip edges.
			Rectangle largerBounds = createBoundsIncludingLineAboveAndBelow(textComponent, g.getClipBounds());
			area = calculateArea(selectionStart, selectionEnd, largerBounds, textComponent);

			Rectangle startRect = textComponent.modelToView(selectionStart);
			startY = startRect.y;

			Rectangle endRect = textComponent.modelToView(selectionEnd);
			endY = endRect.y + endRect.height;
		}
		catch (BadLocationException e) {
			log.error("Error on calculating highlight area.", e);
			return;
		}

		Rectangle b = area.getBounds();
		// The area is clipped one pixel short on the right and bottom so that draw(area), which
		// strokes one pixel beyond the shape, stays inside the same bounds as the fill.
		area.intersect(new Area(new Rectangle(b.x, b.y, b.width - 1, b.height - 1)));

		Graphics2D g2d = (Graphics2D) g;
		GradientPaint paint;
		if (textComponent.hasFocus()) {
			// The cyclic gradient reaches its brighter colour halfway down the highlight and turns
			// back, so the top and bottom edges are both dark.
			paint = new GradientPaint(0, startY, highlightFocusedDarkside, 0, startY + (endY - startY) / 2.0f, highlightFocusedBrightside, true);
		}
		else {
			paint = new GradientPaint(0, startY, highlightNotFocusedDarkside, 0, startY + (endY - startY) / 2.0f, highlightNotFocusedBrightside, true);
		}
		g2d.setPaint(paint);
		g2d.fill(area);

		if (showBorder) {
			g2d.setColor(textComponent.hasFocus() ? highlightFocusedBorderColor : highlightNotFocusedBorderColor);
			g2d.draw(area);
		}
	}

	private Rectangle createBoundsIncludingLineAboveAndBelow(JTextComponent textComponent, Rectangle bounds) {
		int lineHeight = getLineHeight(textComponent);
		return new Rectangle(bounds.x, bounds.y - lineHeight, bounds.width, bounds.height + 2 * lineHeight);
	}

	private int getLineHeight(JTextComponent textComponent) {
		Font font = textComponent.getFont();
		FontMetrics metrics = textComponent.getFontMetrics(font);
		return metrics.getHeight();
	}

	private Area calculateArea(int selectionStart, int selectionEnd, Rectangle bounds, JTextComponent textComponent) throws BadLocationException {
		if (wholeLineMode == WholeLineMode.Always) {
			return calculateAreaForWholeLine(selectionStart, selectionEnd, textComponent);
		}
		return calculateAreaWithLineEnds(selectionStart, selectionEnd, bounds, textComponent);
	}

	/**
	 * @param selectionStart Model start of highlight
	 * @param selectionEnd Model end of highlight
	 * @param textComponent TextComponent
	 * @return View rectangle to draw highlight on with filled whole lines
	 * @throws BadLocationException If invalid selectionStart or selectionEnd is given
	 */
	private Area calculateAreaForWholeLine(int selectionStart, int selectionEnd, JTextComponent textComponent) throws BadLocationException {
		int width = textComponent.getWidth();

		Rectangle selectionStartRect = modelToViewForStart(textComponent, selectionStart);
		Rectangle selectionEndRect = modelToViewForEnd(textComponent, selectionEnd);

		Area area;
		// Start and end on the same line give one rectangle from start x to end x.
		if (selectionStartRect.y == selectionEndRect.y) {
			Rectangle rectangle = new Rectangle(selectionStartRect.x, selectionStartRect.y, selectionEndRect.x - selectionStartRect.x, selectionStartRect.height);
			area = new Area(rectangle);
		}
		else {
			area = new Area();

			Rectangle firstLineSelectionRect = new Rectangle(selectionStartRect.x, selectionStartRect.y, width - selectionStartRect.x, selectionStartRect.height);
			// With a start rectangle at y=20, height 16, and an end rectangle at y=36, the height
			// is 0 and this middle block adds nothing.
			Rectangle intermediateSelectionRect = new Rectangle(0, selectionStartRect.y + selectionStartRect.height, width, selectionEndRect.y - selectionStartRect.y - selectionStartRect.height); // empty, if selection starts and ends on two consecutive lines
			Rectangle lastLineSelectionRect = new Rectangle(0, selectionEndRect.y, selectionEndRect.x, selectionEndRect.height);

			area.add(new Area(firstLineSelectionRect));
			area.add(new Area(intermediateSelectionRect));
			area.add(new Area(lastLineSelectionRect));
		}
		return area;
	}

	/**
	 * @param selectionStart Model start of highlight
	 * @param selectionEnd Model end of highlight
	 * @param bounds Bounds for the clip
	 * @param textComponent TextComponent
	 * @return View rectangle to draw highlight on with highliting between line ends
	 * @throws BadLocationException If invalid selectionStart or selectionEnd is given
	 */
	private Area calculateAreaWithLineEnds(int selectionStart, int selectionEnd, Rectangle bounds, JTextComponent textComponent) throws BadLocationException {
		TextUI ui = textComponent.getUI();
		View rootView = ui.getRootView(textComponent);

		Stack<View> viewStack = new Stack<>();
		viewStack.push(rootView);

		List<Rectangle> allLineRectangles = new ArrayList<>();
		// Depth-first walk over leaf views; children are pushed in reverse so they are taken in
		// document order.
		while (!viewStack.isEmpty()) {
			View view = viewStack.pop();

			if (view.getViewCount() == 0) {
				// A leaf is skipped unless its offsets [start, end-1] overlap the selection range.
				if (!(view.getStartOffset() <= selectionEnd && view.getEndOffset() - 1 >= selectionStart)) {
					continue;
				}
				List<Rectangle> lineRectangles = calculateLineRectangles(selectionStart, selectionEnd, textComponent, view);

				allLineRectangles.addAll(lineRectangles);
			}
			else {
				for (int i = view.getViewCount() - 1; i >= 0; i--) {
					viewStack.push(view.getView(i));
				}
			}
		}
		return combineRectanglesIntersectingBounds(allLineRectangles, bounds);
	}

	private List<Rectangle> calculateLineRectangles(int selectionStart, int selectionEnd, JTextComponent textComponent, View view) throws BadLocationException {
		int viewSelectionStart = Math.max(view.getStartOffset(), selectionStart);
		int viewSelectionEnd = Math.min(view.getEndOffset(), selectionEnd);

		Rectangle viewSelectionStartRect = modelToViewForStart(textComponent, viewSelectionStart);
		Rectangle viewSelectionEndRect = modelToViewForEnd(textComponent, viewSelectionEnd);

		if (viewSelectionStartRect.y == viewSelectionEndRect.y) {
			return calculateSingleLineRectangle(textComponent, viewSelectionStartRect, viewSelectionEndRect);
		}
		else {
			return calculateMultiLineRectangles(textComponent, view, viewSelectionStart, viewSelectionEnd, viewSelectionStartRect, viewSelectionEndRect);
		}
	}

	/**
	 * @param textComponent TextComponent
	 * @param viewSelectionStartRect View of Model start of highlight
	 * @param viewSelectionEndRect View of Model end of highlight
	 * @return Single-line rectangle to draw highlight on
	 */
	private List<Rectangle> calculateSingleLineRectangle(JTextComponent textComponent, Rectangle viewSelectionStartRect, Rectangle viewSelectionEndRect) {
		Rectangle rectangle;
		// An empty range on one line would give a zero-width rectangle, so it is drawn one 'm'
		// wide.
		if (viewSelectionStartRect.x == viewSelectionEndRect.x) {
			// This means, the selectionStart is at the start, but without a character so far.
			// Typing anything will enter the character at start and change the From and To
			// coordinates of the Rectangle for the first character.
			// To avoid that, we assume the width of an "average" character.
			int width = textComponent.getFontMetrics(textComponent.getFont()).charWidth('m');
			rectangle = new Rectangle(viewSelectionStartRect.x, viewSelectionStartRect.y, width, viewSelectionStartRect.height);
		}
		else {
			rectangle = new Rectangle(viewSelectionStartRect.x, viewSelectionStartRect.y, viewSelectionEndRect.x - viewSelectionStartRect.x, viewSelectionStartRect.height);
		}
		return Collections.singletonList(rectangle);
	}

	/**
	 * @param textComponent TextComponent
	 * @param view View
	 * @param selectionStart Start of highlight for given view
	 * @param selectionEnd End of highlight for given view
	 * @param selectionStartRect Rectangle of start of highlight
	 * @param selectionEndRect Rectangle of end of highlight
	 * @return Rectangles to draw highlight on for given view
	 * @throws BadLocationException If index out of bounds
	 */
	private List<Rectangle> calculateMultiLineRectangles(JTextComponent textComponent, View view, int selectionStart, int selectionEnd, Rectangle selectionStartRect, Rectangle selectionEndRect) throws BadLocationException {
		if (wholeLineMode == WholeLineMode.WrappedLines) {
			return calculateMultiLineRectanglesTillLineEnd(view, selectionStartRect, selectionEndRect);
		}
		return calculateMultiLineRectanglesTillTextEnd(textComponent, selectionStart, selectionEnd, selectionStartRect, selectionEndRect);
	}

	/**
	 * @param view View containing all the selected lines
	 * @param selectionStartRect View of Model start of highlight
	 * @param selectionEndRect View of Model end of highlight
	 * @return Rectangle for each line in view from start of highlight to end
	 */
	private List<Rectangle> calculateMultiLineRectanglesTillLineEnd(View view, Rectangle selectionStartRect, Rectangle selectionEndRect) {
		int viewWidth = (int) view.getPreferredSpan(View.X_AXIS);

		Rectangle firstLineSelectionRect = new Rectangle(selectionStartRect.x, selectionStartRect.y, viewWidth - selectionStartRect.x, selectionStartRect.height);
		Rectangle intermediateSelectionRect = new Rectangle(0, selectionStartRect.y + selectionStartRect.height, viewWidth, selectionEndRect.y - selectionStartRect.y - selectionStartRect.height); // empty, if selection starts and ends on two consecutive lines
		Rectangle lastLineSelectionRect = new Rectangle(0, selectionEndRect.y, selectionEndRect.x, selectionEndRect.height);
		return Arrays.asList(firstLineSelectionRect, intermediateSelectionRect, lastLineSelectionRect);
	}

	/**
	 * @param textComponent TextComponent
	 * @param selectionStart Start of highlight
	 * @param selectionEnd End of highlight
	 * @param selectionStartRect Rectangle of start of highlight
	 * @param selectionEndRect Rectangle of end of highlight
	 * @return Rectangle for each line from start of highlight till end of line
	 * @throws BadLocationException If index out of bounds
	 */
	private List<Rectangle> calculateMultiLineRectanglesTillTextEnd(JTextComponent textComponent, int selectionStart, int selectionEnd, Rectangle selectionStartRect, Rectangle selectionEndRect) throws BadLocationException {
		List<Rectangle> lineRectangles = new ArrayList<>();
		int lineHeight = getLineHeight(textComponent);
		int lineSelectionStart = selectionStart;
		// Steps one line height at a time; this assumes every line has the font's metric height.
		for (int y = selectionStartRect.y; y <= selectionEndRect.y; y += lineHeight) {
			Rectangle lineSelectionStartRect = modelToViewForStart(textComponent, lineSelectionStart);
			// Mapping the point at the component's right edge back to the model gives the last
			// offset of the visual line at y.
			int lineEnd = textComponent.viewToModel(new Point(textComponent.getWidth(), y));
			int lineSelectionEnd = Math.min(selectionEnd, lineEnd);
			Rectangle lineSelectionEndRect = modelToViewForEnd(textComponent, lineSelectionEnd);

			Rectangle lineSelectionRect = new Rectangle(lineSelectionStartRect.x, lineSelectionStartRect.y, lineSelectionEndRect.x - lineSelectionStartRect.x, lineSelectionStartRect.height);
			lineRectangles.add(lineSelectionRect);

			// The next line starts just after this line's end.
			lineSelectionStart = lineEnd + 1;
		}
		return lineRectangles;
	}

	/**
	 * @param textComponent TextComponent
	 * @param index Model index to get view rectangle for
	 * @return Rectangle of view for model index
	 * @throws BadLocationException If index out of bounds
	 */
	private Rectangle modelToViewForStart(JTextComponent textComponent, int index) throws BadLocationException {
		// Forward bias places an offset at a line wrap on the start of the following line.
		return textComponent.getUI().modelToView(textComponent, index, Position.Bias.Forward);
	}

	/**
	 * @param textComponent TextComponent
	 * @param index Model index to get view rectangle for
	 * @return Rectangle of view for model index
	 * @throws BadLocationException If index out of bounds
	 */
	private Rectangle modelToViewForEnd(JTextComponent textComponent, int index) throws BadLocationException {
		// Backward bias keeps an offset at a line wrap on the end of the line it closes.
		return textComponent.getUI().modelToView(textComponent, index, Position.Bias.Backward);
	}

	private Area combineRectanglesIntersectingBounds(List<Rectangle> rectangles, Rectangle bounds) {
		Area area = new Area();
		for (Rectangle rect : rectangles) {
			// Only rectangles touching the grown clip bounds are combined, which keeps the area
			// small for long documents.
			if (rect.intersects(bounds)) {
				area.add(new Area(rect));
			}
		}
		return area;
	}

}
