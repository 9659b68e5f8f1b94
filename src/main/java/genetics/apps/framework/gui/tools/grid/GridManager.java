/*
 * Dialog for managing the remote compute machines known to a lighthouse: a table lists them live
 * through a DynamicModel, and controls add machines by address or range, add or stop cloud
 * instances, refresh the list and remove selected rows. The constructor registers both the dialog
 * and the model as lighthouse listeners; the model's events refresh the table while the dialog's
 * own callbacks do nothing. Actions that call the cloud manager or remove remotes run on new
 * threads rather than the Swing event thread. The table and its popup are built only when
 * content() is called.
 */
package genetics.apps.framework.gui.tools.grid;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.external.align.gensearch2.nodes.remote.dirmi.RemoteDIRMIWorkerNode;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractNonModalDialog;
import genetics.lib.gui.tables.PopupProvider;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.resources.cloud.CloudManager;
import genetics.lib.resources.cloud.CloudManagerAmazon;
import genetics.lib.resources.network.GensearchLighthouse;
import genetics.lib.resources.network.GensearchNGSAccessPoint;
import genetics.lib.resources.network.RemoteGensearchListener;
import genetics.lib.resources.network.RemoteGensearchNGS;
import genetics.lib.tools.Utils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class GridManager extends AbstractNonModalDialog implements RemoteGensearchListener
{
  private final JPanel content = new JPanel();
  private final GensearchLighthouse lighthouse;
  private final FrameWorkController controller;
  private final DynamicModel dynamicModel;
  private JTable remotes;
  private final JComboBox<CloudManagerAmazon.MachineType> cloudMachineType = new JComboBox<CloudManagerAmazon.MachineType>(CloudManagerAmazon.MachineType.values());
  /**
   * Machine count for cloud creation starts at 0 and is limited to 0 through 100 in steps of 1;
   * its value is read as an Integer when Add is pressed.
   */
  private final JSpinner cloudMachineCount = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
  private final JTextField ip = new JTextField();

  /**
   * Each manually added remote gets a fresh list holding a single DIRMI access point on the worker
   * node's DIRMI port.
   */
  private List<GensearchNGSAccessPoint> getAccessPoint()
  {
    List<GensearchNGSAccessPoint> accessPoints = new ArrayList<GensearchNGSAccessPoint>();
    accessPoints.add(new GensearchNGSAccessPoint(GensearchNGSAccessPoint.ServiceType.DIRMI, RemoteDIRMIWorkerNode.DIRMI_PORT));
    return accessPoints;
  }

  private final AbstractAction add = new AbstractAction("Add")
  {
    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
      // Each address from the expanded pattern is added separately, so an unresolvable host is
      // logged and skipped while the rest are still added; a malformed range throws from getIps
      // before any address is added.
      for(String remote: getIps(ip.getText()))
      {
        try
        {
          lighthouse.addRemoteManually(remote, RemoteGensearchNGS.Type.Manual, getAccessPoint());
        }
        catch (UnknownHostException e)
        {
          Utils.logException(e);
        }
      }
    }
  };

  // Expands a pattern such as "a.b.c.10-20" into one address per value of the last part
  public static List<String> getIps(String pattern)
  {
    List<String> ips = new ArrayList<String>();
    if (pattern.contains("-"))
    {
      // Only the first two dash-separated parts are used; for "a.b.c.5-7" the left part is
      // "a.b.c.5" and the right part is "7".
      String[] parts = pattern.split("-");
      String left = parts[0];
      String right = parts[1];

      // The base keeps everything up to and including the last dot of the left part, so
      // "a.b.c.5-7" gives base "a.b.c.", start 5 and end 7, yielding a.b.c.5, a.b.c.6 and a.b.c.7;
      // a left part without a dot gives an empty base.
      String baseIp = left.substring(0, left.lastIndexOf(".") + 1);
      int end = Integer.parseInt(right);
      int start = Integer.parseInt(left.substring(left.lastIndexOf(".") + 1));

      // If start exceeds end the loop never runs and an empty list is returned; non-numeric bounds
      // make Integer.parseInt throw NumberFormatException.
      for (int i = start; i <= end; i++)
      {
        ips.add(baseIp+i);
      }
    }
    else
    {
      // Without a dash the pattern is passed through unchanged as a single entry, even when empty.
      ips.add(pattern);
    }
    return ips;
  }

  private final AbstractAction refresh = new AbstractAction("", Icons.getUpdateIcon())
  {
    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
      lighthouse.updateRemotes(false);
    }
  };

  private final AbstractAction addCloud = new AbstractAction("Add")
  {
    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
      // Instance creation runs on a new thread so the Swing event thread is not held while the
      // cloud manager works; the combo and spinner values are read on that thread when it starts.
      Thread t = new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          CloudManager manager = controller.getCloudManager();
          manager.createInstances((CloudManagerAmazon.MachineType) cloudMachineType.getSelectedItem(), (Integer) cloudMachineCount.getValue());
        }
      });
      t.start();
    }
  };

  private final AbstractAction stopCloud = new AbstractAction("Stop")
  {
    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
      // Stopping instances also runs on its own thread, the same way as addCloud.
      Thread t = new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          CloudManager manager = controller.getCloudManager();
          manager.stopInstances();
        }
      });
      t.start();
    }
  };

  public GridManager(JFrame root, FrameWorkController controller, GensearchLighthouse lighthouse)
  {
    super(root, "Grid configuration", 1);
    this.lighthouse = lighthouse;
    this.controller = controller;
    // The dialog and its model both subscribe to the lighthouse; only the model reacts, by firing
    // table changes.
    lighthouse.addListener(this);
    dynamicModel = new DynamicModel(lighthouse);
  }

  @Override
  protected Dimension getDialogSize()
  {
    return new Dimension(500, 400);
  }

  @Override
  protected void die()
  {

  }

  @Override
  protected JPanel content()
  {
    content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
    // The table is built on the shared model, so its rows follow the lighthouse's remote list as
    // events arrive.
    remotes = TableModel.createTable(dynamicModel);
    TableModel.addPopup(remotes, dynamicModel, new PopupProvider<RemoteGensearchNGS>()
    {
      @Override
      public JPopupMenu createPopup(final List<RemoteGensearchNGS> entries)
      {
        JPopupMenu menu = new JPopupMenu();
        menu.add(new AbstractAction("Remove", Icons.getDeleteIcon())
        {
          @Override
          public void actionPerformed(ActionEvent actionEvent)
          {
            Thread t = new Thread(new Runnable()
            {
              @Override
              public void run()
              {
                // Cloud remotes are first marked Removing, which the model colours orange, and
                // collected so their instances can be stopped together by host address; other
                // remotes are dropped from the lighthouse at once by IP.
                List<RemoteGensearchNGS> cloudRemotes = new ArrayList<RemoteGensearchNGS>();
                for (RemoteGensearchNGS remote: entries)
                {
                  if (remote.getType() == RemoteGensearchNGS.Type.Cloud)
                  {
                    lighthouse.changeRemoteLocalStatus(remote, RemoteGensearchNGS.LocalStatus.Removing);
                    cloudRemotes.add(remote);
                  }
                  else
                  {
                    lighthouse.removeRemote(remote.getIp());
                  }
                }

                // The cloud manager is contacted only when at least one cloud remote was selected.
                if (cloudRemotes.size() > 0)
                {
                  CloudManager manager = controller.getCloudManager();
                  List<String> cloudIps = new ArrayList<String>();
                  for (RemoteGensearchNGS remote : cloudRemotes)
                  {
                    cloudIps.add(remote.getIp().getHostAddress());
                  }
                  manager.stopInstances(cloudIps);
                }
              }
            });
            t.start();
          }
        });
        return menu;
      }

      @Override
      public void doubleClickAction(RemoteGensearchNGS entry)
      {

      }
    });
    content.add(SwingTools.createLine(new JLabel("Remote computers"), Box.createHorizontalGlue(), new JButton(refresh)));
    content.add(new JScrollPane(remotes));
    content.add(SwingTools.createLine(new JLabel("Add by IP"), ip, new JButton(add)));
    content.add(SwingTools.createLine(new JLabel("Cloud"), cloudMachineType, cloudMachineCount, new JButton(addCloud), new JButton(stopCloud)));

    // The close button reuses the inherited escape action but replaces its label and icon.
    JButton closeButton = new JButton(escape);
    closeButton.setText("Close");
    closeButton.setIcon(Icons.getCloseIcon());
    content.add(SwingTools.createRightAlignedLine(closeButton));
    return content;
  }

  @Override
  protected void setupData()
  {

  }

  /**
   * These callbacks are left empty; table updates come from DynamicModel's own listener.
   */
  @Override
  public void remoteFound(RemoteGensearchNGS remote)
  {
  }

  @Override
  public void remoteDisconnected(RemoteGensearchNGS remote)
  {
  }

  @Override
  public void remoteUpdated(RemoteGensearchNGS remote)
  {
  }
}
