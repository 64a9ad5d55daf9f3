package com.valrotra.client.gui.tools;

import com.valrotra.client.Application;
import com.valrotra.client.gui.views.IBrowser;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.datamodel.AttributeKey;

/**
 * {@code TableCellInfo} beschreibt eine Tabellenzelle mit ihren Merkmalen.
 * Dies sind die Zellen-Koordinaten sowie die Position im Browser.
 *
 */
public class TableCellInfo
{
   /**
    * Parametername für diese Info.
    */
   public static final String TABLE_CELL_INFO_PARAMETER = "tableCellInfo";

   /**
    * Immutable value holder. The browser itself is not stored; it is resolved through its
    * description each time it is needed.
    */
   private final int row;
   private final int column;
   private final AttributeKey attributeKey;
   private final ViewDescription browserDescription;

   /**
    * Erzeugt eine neue Zellen-Info.
    * 
    * @param browserDescription
    *           {@code ViewDescription} des Browsers, in welchem sich die Zelle
    *           befindet.
    * @param row
    *           Zeilenkoordinate der Zelle.
    * @param column
    *           Spaltenkoordinate der Zelle.
    * @param attributeKey
    *           Erkennung des Attributs, in welchem sich die Zelle befindet.
    */
   public TableCellInfo(ViewDescription browserDescription, int row, int column, AttributeKey attributeKey)
   {
      this.browserDescription = browserDescription;
      this.column = column;
      this.row = row;
      this.attributeKey = attributeKey;
   }

   /**
    * Liefert die {@code ViewDescription} des Browsers, in welchem sich die
    * Zelle befindet.
    * 
    * @return Browser-Beschreibung.
    */
   public ViewDescription getBrowserDescription()
   {
      return browserDescription;
   }

   /**
    * Liefert die Spalte der Zelle.
    * 
    * @return Spaltenkoordinate der Zelle.
    */
   public int getColumn()
   {
      return column;
   }

   /**
    * Liefert die Zeile der Zelle
    * 
    * @return Zeilenkoordinate der Zelle.
    */
   public int getRow()
   {
      return row;
   }

   /**
    * Liefert das Attribut, in welchem die Zelle in der Darstellung erscheint.
    * 
    * @return AttributeKey des Attributs in der Darstellung.
    */
   public AttributeKey getAttributeKey()
   {
      return attributeKey;
   }

   /**
    * Liefert den aktuellen Browser, in welchem sich die Zelle befindet.
    * 
    * @return {@code IBrowser}-Implementierung des Browsers.
    */
   public IBrowser getBrowser()
   {
      // The browser is looked up in the perspective that is current at call time. The result
      // depends on that perspective and on what it returns for the description, and it can differ
      // between calls.
      return (IBrowser) Application.instance().getCurrentPerspective().get(browserDescription);
   }

   /**
    * Liefert eine textuelle Beschreibung der Instanz.
    * 
    * @return Textuelle Beschreibung.
    */
   @Override
   public String toString()
   {
      return "TableCellInfo{" + 
             "attributeKey=" + attributeKey +
             ", row=" + row +
             ", column=" + column +
             ", browserDescription=" + browserDescription +
             '}';
   }
}
