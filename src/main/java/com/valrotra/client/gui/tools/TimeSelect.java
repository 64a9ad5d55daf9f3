/*
 * Builds a row of up to three scrollable columns for picking a time: hours 0 to 23, and minutes
 * and seconds in steps of five. The constructor's HOURS, MINUTES and SECONDS bit flags choose
 * which columns exist. buildPanelPrototyp makes each column as a JList with a two-digit renderer
 * and a selection listener, and wraps it in a translucent SimpleScrollPane. The listener passes
 * the chosen value to every registered ITimeSelectionListener through the fire methods. Panel and
 * list fields stay null for columns that were not requested, so the public methods check for null
 * and do nothing for a missing column. Selections made through setHours, setMinute or the step
 * methods change the JList selection, so when the index changes they reach listeners the same way
 * a click does.
 */
package com.valrotra.client.gui.tools;

import com.jidesoft.swing.SimpleScrollPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.util.EventListener;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.border.Border;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TimeSelect extends JPanel{

    /** 
	 * Border to paint to give the user feedback on which component that is active
	 */
    private static class InactiveBorder implements Border {
        /**
         * The one-pixel left and right insets reserve room for the two vertical lines that
         * paintBorder draws.
         */
        @Override
        public Insets getBorderInsets(Component c) {
            return new Insets(0, 1, 0, 1);
        }
        @Override
        public boolean isBorderOpaque() {
            return true;
        }
        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            Graphics2D g2d = (Graphics2D) g;
            // The gradient is not cyclic: it runs from faint gray at the top to opaque gray at
            // half height, and stays opaque gray below that.
            g2d.setPaint(new GradientPaint(0, 0, new Color(200, 200, 200, 50), 0, height / 2.0F, new Color(200, 200, 200)));
            g2d.drawLine(0, 0, 0, height);
            g2d.drawLine(width - 1, 0, width - 1, height);
        }
    }

    /**
     * Has the same geometry as InactiveBorder but is painted blue; setActive swaps the two borders
     * to mark the focused column.
     */
    private static class ActiveBorder implements Border {
        @Override
        public Insets getBorderInsets(Component c) {
            return new Insets(0, 1, 0, 1);
        }
    
        @Override
        public boolean isBorderOpaque() {
            return true;
        }
        
        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            Graphics2D g2d = (Graphics2D) g;
            // The cyclic flag makes the line fade back out below the middle: for a height of 200
            // it is faint at 0, opaque at 100 and faint again at 200.
            g2d.setPaint(new GradientPaint(0, 0, new Color(54, 0, 255,  50), 0, height/2.0F, new Color(54, 0, 255), true));
            g2d.drawLine(0          ,0, 0        ,height);
            g2d.drawLine(width-1,0, width-1,height);
        }
    }

    /**
     * Each callback receives the model value, not the row index: picking the fourth minute row
     * reports minuteSelected(15).
     */
    public interface ITimeSelectionListener extends EventListener {
        public void hourSelected(int hour);
        public void minuteSelected(int minute);
        public void secondSelected(int second);
    }
    
    /**
     * Used only by the hours column, as its visible row count.
     */
    private int visibleValues = 12;
    /**
     * The hours column scrolls to this row when it is built, so with 7 the list opens around 07.
     */
    private int hourStartValue = 7;
    
    /**
     * These are distinct bits, so they can be combined with OR: HOURS | SECONDS (5) builds the
     * hours and seconds columns but no minutes column.
     */
    public final static int HOURS   = 0x01;
    public final static int MINUTES = 0x02;
    public final static int SECONDS = 0x04;
    
    /**
     * The fire methods loop over the array returned by getListeners, so a listener that removes
     * itself during a callback does not disturb the loop.
     */
    private final EventListenerList eventListenerList = new EventListenerList();

    /**
     * A panel stays null when its flag was absent from the constructor's format.
     */
    private SimpleScrollPane hoursPanel;
    private SimpleScrollPane minutesPanel;
    private SimpleScrollPane secondsPanel;
    
    /**
     * buildPanelPrototyp assigns these lists; the select, clear and mouse-listener methods act on
     * them rather than on the scroll panes.
     */
    private JList hourList;
    private JList minuteList;
    private JList secondList;
	
    /**
     * Called from the hours list's selection listener with the value at the newly selected row.
     */
    public void fireHoureSelected(int hour) {
        for(ITimeSelectionListener l: eventListenerList.getListeners(ITimeSelectionListener.class))
            l.hourSelected(hour);
    }

    public void fireMinuteSelected(int minute) {
        for(ITimeSelectionListener l: eventListenerList.getListeners(ITimeSelectionListener.class))
            l.minuteSelected(minute);
    }

    public void fireSecondSelected(int second) {
        for(ITimeSelectionListener l: eventListenerList.getListeners(ITimeSelectionListener.class))
            l.secondSelected(second);
    }

    
    /**
     * Because the row count is fixed at 1, GridLayout derives the number of columns from the panes
     * added, with a 5-pixel gap between them.
     */
    public TimeSelect(int format, int hourStartValue, int visibleValues) {
        super(new GridLayout(1, -1, 5, 0));

        // Both fields must be set before createPanels, because building the hours column reads
        // them for its row count and initial scroll.
        this.visibleValues  = visibleValues;
        this.hourStartValue = hourStartValue;
        createPanels(format);

        // Columns are always added in the order hours, minutes, seconds from left to right,
        // whatever order the flags were combined in.
        if (null != hoursPanel)
            add(hoursPanel);

        if (null != minutesPanel)
            add(minutesPanel);

        if (null != secondsPanel)
            add(secondsPanel);

        // Keeps the panel non-opaque so the parent's background shows through the gaps between
        // columns.
        setOpaque(false);
    }

    /**
     * Each bit is tested on its own: a format of 0 builds no columns, and bits other than the
     * three flags are ignored.
     */
    private void createPanels(int format) {
        if((format &  HOURS)     == HOURS) buildHoursPanel();
        if((format & MINUTES)    == MINUTES) buildMinutesPanel();
        if((format & SECONDS)    == SECONDS) buildSecondsPanel();
    }

    
    /**
     * type must be a single flag; it decides which fire method the listener calls and which list
     * field is stored. Any other value builds a list that fires nothing and is not kept.
     */
    private SimpleScrollPane buildPanelPrototyp(final Vector<Integer> values, final int type){
        final JList list = new JList(values);
        list.setBackground(Color.PINK);
        list.setOpaque(false);
        list.setBorder(null);

        list.setCellRenderer(new DefaultListCellRenderer() {
            // One renderer component serves every cell. This flag carries the current cell's
            // isSelected from getListCellRendererComponent into paintComponent, which paints that
            // same cell next.
            private boolean selected = false;
            private final DecimalFormat format = new DecimalFormat("00");

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof Integer) {
                    // The format pads values to two digits, so 5 shows as "05" and 23 stays "23".
                    setText(format.format(value));
                }
                // Cells take the font of the outer panel, so calling setFont on the TimeSelect
                // restyles every column.
                setFont(TimeSelect.this.getFont());
                setOpaque(false);
                selected = isSelected;

                setHorizontalAlignment(JLabel.CENTER);
                
                // The super call sets the border again on every call, so this custom border
                // appears only on selected cells and is not carried over to others.
                if(selected){
                    setBorder(new Border() {
                        @Override
                        public Insets getBorderInsets(Component c) {
                            return new Insets(1, 0, 1, 0);
                        }

                        @Override
                        public boolean isBorderOpaque() {
                            return false;
                        }

                        @Override
                        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
                            // The cyclic horizontal gradient makes the top and bottom lines
                            // transparent at both ends and white at the center.
                            GradientPaint paint = new GradientPaint(0, 0, new Color(255,255,255,   0), width/2.0F, 0, Color.WHITE, true);
                            Graphics2D g2d = (Graphics2D) g;
                            g2d.setPaint(paint);
                            g2d.drawLine(0, 0,          width, 0);
                            g2d.drawLine(0, height - 1, width, height-1);
                        }});
                }
                
                return this;
            }

            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2d = (Graphics2D)g;
                // Fills the selected cell with the list's selection color, from alpha 80 at the
                // top to 200 at the bottom, before super paints the text on top of it.
                if (selected){
                    Color first =list.getSelectionBackground();
                    first       = new Color(first.getRed(), first.getGreen(), first.getBlue(), 80);
                    Color second= new Color(first.getRed(), first.getGreen(), first.getBlue(), 200);
                    g2d.setPaint(new GradientPaint(0, 0, first, 0, getHeight(), second));
                    g2d.fillRect(0, 0, getWidth(), getHeight());
                }
                super.paintComponent(g);
            }
        });

        list.setPreferredSize(new Dimension(list.getPreferredSize().width + 4, list.getPreferredSize().height));
        // The listeners below read values through this captured model.
        final ListModel model = list.getModel();
        
        // A cleared selection reports index -1 and carries no value to fire
        switch(type){
        case MINUTES: list.addListSelectionListener(new ListSelectionListener(){
            @Override
            public void valueChanged(ListSelectionEvent e) {
                    if (list.getSelectedIndex() != -1)
                        fireMinuteSelected((Integer)model.getElementAt(list.getSelectedIndex()));
            }});
                      break;
        case HOURS:
                      list.addListSelectionListener(new ListSelectionListener(){
                          @Override
                          public void valueChanged(ListSelectionEvent e) {
                                  if (list.getSelectedIndex() != -1)
                                      fireHoureSelected((Integer)model.getElementAt(list.getSelectedIndex()));
                          }});
                      break;
        case SECONDS:
                      list.addListSelectionListener(new ListSelectionListener(){
                          @Override
                          public void valueChanged(ListSelectionEvent e) {
                                  if (list.getSelectedIndex() != -1)
                                      fireSecondSelected((Integer)model.getElementAt(list.getSelectedIndex()));
                          }});
                      break;
        default:
        }
        
        // Stores the list so the public selection and mouse-listener methods can reach it later.
        switch(type){
        case MINUTES: minuteList = list; break;
        case HOURS:   hourList   = list  ; break;
        case SECONDS: secondList = list; break;
        default:
        }

        // super paints only the pane's own background, and child components such as the viewport
        // and list are painted after it, so this translucent black gradient lies under the cells.
        // The gradient runs from alpha 5 at the edges to 50 at the middle.
        SimpleScrollPane main = new SimpleScrollPane(list) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                int width = getWidth();
                int height= getHeight();
                Graphics2D g2d = (Graphics2D) g;
                g2d.setPaint(new GradientPaint( 0, 0, new Color(0, 0, 0,  5), 0, height / 2.0F, new Color(0, 0, 0, 50), true));
                g2d.fillRect(0, 0, width, height);
            }
        };
        main.setScrollOnRollover(false);
        
        // Only the hours column gets a row count and an initial scroll; the minutes and seconds
        // lists keep the JList defaults.
        if (type == TimeSelect.HOURS) {
            int width = list.getPreferredSize().width;
            // The hours model always holds 24 values, so row 0 exists. With 16-pixel cells and
            // hourStartValue 7, the target rectangle sits at y = 112, the top of row 7.
            int cellHeight = list.getCellBounds(0, 0).height;
            list.setVisibleRowCount(visibleValues);
            main.getViewport().scrollRectToVisible(new Rectangle(width, cellHeight * hourStartValue, 1, 1));
        }
        

        main.setOpaque(false);
        main.getViewport().setOpaque(false);
        // Every column starts with the inactive border until setActive is called.
        main.setBorder(new InactiveBorder());
        


        return main;
    }

    private void buildHoursPanel(){
        final Vector<Integer> values = new Vector<Integer>(); 
        // Fills 24 values, 0 through 23, one per hour.
        for(int i=0; i<=23;i++) values.add(i);
        
        hoursPanel = buildPanelPrototyp(values, TimeSelect.HOURS);
    }

    private void buildMinutesPanel(){
        final Vector<Integer> values = new Vector<Integer>(); 
        // Fills 12 values, 0, 5, ..., 55, so a minute such as 7 has no row.
        for(int i=0; i<=59;i+=5) values.add(i);
         minutesPanel = buildPanelPrototyp(values, TimeSelect.MINUTES);
    }
    
    private void buildSecondsPanel(){
        final Vector<Integer> values = new Vector<Integer>(); 
        for(int i=0; i<=59;i+=5) values.add(i);
        secondsPanel = buildPanelPrototyp(values, TimeSelect.SECONDS);
    }
    
    public void addTimeSelectionListener(ITimeSelectionListener l) {
        eventListenerList.add(ITimeSelectionListener.class, l);
    }

    public void removeTimeSelectionListener(ITimeSelectionListener l) {
        eventListenerList.remove(ITimeSelectionListener.class, l);
    }
    
    /**
     * Returns the registered time listeners as an array.
     */
    public ITimeSelectionListener[] getTimeSelectionListnerList()
    {
        return eventListenerList.getListeners(ITimeSelectionListener.class);
    }
    
    /**
     * Each clear is skipped when there is nothing to clear. A cleared list reports index -1, which
     * the selection listeners ignore, so clearing notifies no one.
     */
    public void clearSelection(){
        if(null != hourList)   if(!hourList.isSelectionEmpty())   hourList.clearSelection();
        if(null != minuteList) if(!minuteList.isSelectionEmpty()) minuteList.clearSelection();
        if(null != secondList) if(!secondList.isSelectionEmpty()) secondList.clearSelection();
    }
    
    /**
     * Searches by value, not by index, then selects and scrolls to the matching row. A value with
     * no row, such as 24, leaves the selection unchanged.
     */
    public void setHours(int hour){
        if(null == hourList) return;
        for(int i=0; i<hourList.getModel().getSize();i++){
            if(hour ==(Integer)hourList.getModel().getElementAt(i)){
                hourList.setSelectedIndex(i);
                int index = hourList.getSelectedIndex();
                // Scrolling the JList asks its enclosing viewport to bring the cell into view.
                hourList.scrollRectToVisible(hourList.getCellBounds(index, index));
                break;
            }
        }
    }

    /**
     * Matches only multiples of 5: 10 selects row 2, while 12 changes nothing.
     */
    public void setMinute(int minute){
        if(null == minuteList) return;
        for(int i=0; i<minuteList.getModel().getSize();i++){
            if(minute ==(Integer)minuteList.getModel().getElementAt(i)){
                minuteList.setSelectedIndex(i);
                int index = minuteList.getSelectedIndex();
                minuteList.scrollRectToVisible(minuteList.getCellBounds(index, index));
                break;
            }
        }
    }
    
    /**
     * Unlike setActive, every set bit acts, so HOURS | MINUTES advances both columns.
     */
    public void selectNext(int list){
        if((list &  HOURS)     == HOURS) selectNextHour();
        if((list & MINUTES)    == MINUTES) selectNextMinute();
        if((list & SECONDS)    == SECONDS) selectNextSecond();
    }

    public void selectPrevious(int list){
        if((list &  HOURS)     == HOURS) selectPreviousHour();
        if((list & MINUTES)    == MINUTES) selectPreviousMinute();
        if((list & SECONDS)    == SECONDS) selectPreviousSecond();
    }
    
    public void selectNextHour(){
        if(null != hourList)
            selectNext(hourList);
    }
    
    public void selectPreviousHour(){
        if(null != hourList)
            selectPrevious(hourList);
    }
    
    public void selectNextMinute(){
        if(null != minuteList)
            selectNext(minuteList);
    }
    
    public void selectPreviousMinute(){
        if(null != minuteList)
            selectPrevious(minuteList);
    }
    
    public void selectNextSecond(){
        if(null != secondList)
            selectNext(secondList);
    }
    
    public void selectPreviousSecond(){
        if(null != secondList)
            selectPrevious(secondList);
    }

    /**
     * With no selection, the first visible row is selected first and then the advance still runs.
     * If row 7 is the first visible, the call selects 7 and then 8 and fires twice. If no row is
     * visible, the index is -1 and the advance lands on row 0. At the last row the index stays put
     * and the list only re-scrolls.
     */
    private void selectNext(JList list){
        int index = list.getSelectedIndex();
        if(index == -1) {
            index = list.getFirstVisibleIndex();
            list.setSelectedIndex(index);
        }

        if(list.getModel().getSize()-1  > index){
            ++index;
            list.setSelectedIndex(index);
        }

        Rectangle visibleBounds = list.getCellBounds(index, index);
        list.scrollRectToVisible(visibleBounds);
    }
    
    /**
     * Seeds an empty selection from the first visible row, as selectNext does, then steps back one
     * row. At row 0 the index stays at 0.
     */
    public void selectPrevious(JList list){
        int index = list.getSelectedIndex();
        if(index == -1) {
            index = list.getFirstVisibleIndex();
            list.setSelectedIndex(index);
        }
        
        if((list.getModel().getSize() > 0) && (index > 0)){
            --index;
            list.setSelectedIndex(index);
        }
        
        Rectangle visibleBounds = list.getCellBounds(index, index);
        list.scrollRectToVisible(visibleBounds);
        
    }
    
    /**
     * Only the first matching flag is used, checked in the order hours, minutes, seconds. MINUTES
     * | SECONDS highlights only minutes, and 0 or an unknown value marks every column inactive.
     */
    public void setActive(int type){
        if((type &  HOURS)    == HOURS){
            if(null != hoursPanel) hoursPanel.setBorder(new ActiveBorder());
            if(null != minutesPanel) minutesPanel.setBorder(new InactiveBorder());
            if(null != secondsPanel) secondsPanel.setBorder(new InactiveBorder());
        }else if((type & MINUTES)    == MINUTES){
            if(null != hoursPanel) hoursPanel.setBorder(new InactiveBorder());
            if(null != minutesPanel) minutesPanel.setBorder(new ActiveBorder());
            if(null != secondsPanel) secondsPanel.setBorder(new InactiveBorder());
        }else if((type & SECONDS)    == SECONDS){
            if(null != hoursPanel) hoursPanel.setBorder(new InactiveBorder());
            if(null != minutesPanel) minutesPanel.setBorder(new InactiveBorder());
            if(null != secondsPanel) secondsPanel.setBorder(new ActiveBorder());
        }else{
            if(null != hoursPanel) hoursPanel.setBorder(new InactiveBorder());
            if(null != minutesPanel) minutesPanel.setBorder(new InactiveBorder());
            if(null != secondsPanel) secondsPanel.setBorder(new InactiveBorder());
        }
    }
    
    /**
     * Adds the listener to the hour JList itself, so events report coordinates within the list.
     * Does nothing when there is no hours column.
     */
    public synchronized void addMouseListenerToHourList(MouseListener l) {
        if(null != hourList)
            hourList.addMouseListener(l);
        
    }

    public synchronized void removeMouseListenerFromHourList(MouseListener l) {
        if(null != hourList)
            hourList.removeMouseListener(l);
        
    }
    
    /**
     * Adds the listener to the minute list, or does nothing when that column was not built.
     */
    public synchronized void addMouseListenerToMinuteList(MouseListener l) {
        if(null != minuteList)
            minuteList.addMouseListener(l);
        
    }

    public synchronized void removeMouseListenerFromMinuteList(MouseListener l) {
        if(null != minuteList)
            minuteList.removeMouseListener(l);
        
    }
    
    /**
     * Adds the listener to the second list, or does nothing when that column was not built.
     */
    public synchronized void addMouseListenerToSecondList(MouseListener l) {
        if(null != secondList)
            secondList.addMouseListener(l);
        
    }

    public synchronized void removeMouseListenerFromHSecondList(MouseListener l) {
        if(null != secondList)
            secondList.removeMouseListener(l);
        
    }
}
