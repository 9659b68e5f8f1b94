/*
 * Table model that shows the remote machines known to a lighthouse, one row per entry of its
 * remote list, read afresh on every call. It registers itself as a lighthouse listener and fires a
 * full data change on every found, disconnected or updated event, so the table redraws from the
 * current list. The index constants map each column to a getter on the remote, and row colours
 * flag remotes being removed or unavailable.
 */
package genetics.apps.framework.gui.tools.grid;

import genetics.lib.gui.tables.TableModel;
import genetics.lib.resources.network.GensearchLighthouse;
import genetics.lib.resources.network.GensearchNGSAccessPoint;
import genetics.lib.resources.network.RemoteGensearchListener;
import genetics.lib.resources.network.RemoteGensearchNGS;
import genetics.lib.tools.Colors;

import java.awt.Color;

public class DynamicModel extends TableModel<RemoteGensearchNGS> implements RemoteGensearchListener
{
  private final GensearchLighthouse lighthouse;
  private final String[] columns = new String[] {"IP", "Name", "Version", "CPUs", "RAM", "Type", "Services"};
  /**
   * Preferred column widths, matched by position to the column names.
   */
  private final int[] columnSize = new int[] {100, 100, 50, 35, 40, 40, 40};
  private final String[] tooltips = null;

  private static final int IP = 0;
  private static final int NAME = 1;
  private static final int VERSION = 2;
  private static final int CPUS = 3;
  private static final int RAM = 4;
  private static final int TYPE = 5;
  private static final int SERVICES = 6;

  public DynamicModel(GensearchLighthouse lighthouse)
  {
    this.lighthouse = lighthouse;
    lighthouse.addListener(this);
  }

  @Override
  public String[] getColumnNames()
  {
    return columns;
  }

  @Override
  protected String[] getToolTips()
  {
    return tooltips;
  }

  @Override
  public int[] getPreferedSizes()
  {
    return columnSize;
  }

  @Override
  public int getColumnCount()
  {
    return columns.length;
  }

  @Override
  public int getRowCount()
  {
    // Rows are not cached: size and entries come from the lighthouse list each time, so a row
    // index only holds until that list changes.
    return lighthouse.getRemotes().size();
  }

  @Override
  public Class<?> getColumnClass(int columnIndex)
  {
    // Any index outside the seven columns falls through to Object.class.
    switch (columnIndex)
    {
      case IP:
      case NAME:
      case TYPE:
      case SERVICES:
        return String.class;
      case VERSION:
        return Double.class;
      case CPUS:
      case RAM:
        return Integer.class;
    }

    return Object.class;
  }

  @Override
  public Object getValueAt(int y, int x)
  {
    // The row index is used directly as a position in the lighthouse's remote list.
    RemoteGensearchNGS remote = lighthouse.getRemotes().get(y);
    switch (x)
    {
      case IP:
        // The IP column shows the remote's toString form.
        return remote.toString();
      case NAME:
        return remote.getHostname();
      case VERSION:
        return remote.getVersion();
      case CPUS:
        return remote.getCpus();
      case RAM:
        return remote.getRam();
      case TYPE:
        return remote.getType().toString();
      case SERVICES:
        // Services shows "None" with no access points, the type name of the only access point when
        // there is one, and otherwise the count as text, so three access points show "3".
        if (remote.getAccessPoints().size() == 0)
          return "None";

        if (remote.getAccessPoints().size() == 1)
          return remote.getAccessPoints().get(0).getType().toString();

        return remote.getAccessPoints().size() + "";

    }

    return null;
  }

  @Override
  public Color getRowColor(int y)
  {
    RemoteGensearchNGS remote = lighthouse.getRemotes().get(y);
    // Removing status is checked first, so a remote being removed shows orange even when
    // unavailable; an available remote that is not being removed gets null.
    if (remote.getLocalStatus() == RemoteGensearchNGS.LocalStatus.Removing)
      return Colors.ORANGE;

    if (!remote.isAvailable())
      return Colors.LIGHT_RED;
    return null;
  }

  @Override
  public RemoteGensearchNGS getEntry(int y)
  {
    return lighthouse.getRemotes().get(y);
  }

  @Override
  public void remoteFound(RemoteGensearchNGS remote)
  {
    // Every lighthouse event refreshes the whole table rather than one row, since rows are looked
    // up by position.
    fireTableDataChanged();
  }

  @Override
  public void remoteDisconnected(RemoteGensearchNGS remote)
  {
    fireTableDataChanged();
  }

  @Override
  public void remoteUpdated(RemoteGensearchNGS remote)
  {
    fireTableDataChanged();
  }


}
