package droid;

import com.sun.jna.Platform;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.DatagramSocket;
import java.net.URL;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import models.Settings;

import utils.AppMode;
import utils.AppStorage;
import utils.EncryptUtil;
import utils.I18n;
import utils.ROBOT;
import utils.ServiceControl;
import utils.WindowsUtil;

public class PControllerGUI extends JFrame {

    private static final long serialVersionUID = 1L;

    private static final String TRAY_IMAGE = "/images/tray.png";
    private static final String UPDATES_URL = "https://www.remote-app.example/#one";

    private final AppMode mode;
    private final boolean logonLaunch;

    private boolean closing;
    private PrincipalThread principalThread;
    private Thread threadWifi;

    private TrayIcon trayIcon = null;
    private SystemTray tray = null;

    private MenuItem menuOpen;
    private MenuItem menuExit;

    private JLabel lbLanguage;
    private JComboBox<Locale> cbLanguage;
    private TitledBorder infoBorder;
    private JLabel lbHostname;
    private JTextField txtHostname;
    private TitledBorder settingsBorder;
    private JCheckBox chStartup;
    private JCheckBox chRequestPassword;
    private JLabel lbPassword;
    private JPasswordField txtPassword;
    private JLabel lbVersion;
    private JButton btnUpdates;

    private String serviceStatusKey;

    public PControllerGUI(AppMode mode, boolean logonLaunch) {
        this.mode = mode;
        this.logonLaunch = logonLaunch;

        I18n.init(AppStorage.settings().getLanguage());

        setIconImage(trayImage());
        try {
            if (Platform.isWindows()) {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } else {
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
            }
        } catch (Exception ignored) {
        }
        setResizable(false);
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setBounds(100, 100, 353, 431);

        JPanel contentPane = new JPanel();
        contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        contentPane.setBackground(Color.WHITE);
        contentPane.setLayout(null);
        setContentPane(contentPane);

        buildLanguageSelector(contentPane);
        buildInfoPanel(contentPane);

        JSeparator separator = new JSeparator();
        separator.setBounds(29, 178, 289, 2);
        contentPane.add(separator);

        buildSettingsPanel(contentPane);
        buildFooter(contentPane);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                super.windowClosing(e);
                closeApplication();
            }
        });
        if (SystemTray.isSupported()) {
            addWindowStateListener(e -> {
                if ((e.getNewState() & Frame.ICONIFIED) != 0) {
                    setVisible(false);
                }
            });
        }

        applyTexts();
    }

    private void buildLanguageSelector(JPanel contentPane) {
        lbLanguage = new JLabel();
        lbLanguage.setBounds(29, 12, 100, 24);
        contentPane.add(lbLanguage);

        cbLanguage = new JComboBox<>(I18n.SUPPORTED.toArray(new Locale[0]));
        cbLanguage.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                Object text = value instanceof Locale ? I18n.displayName((Locale) value) : value;
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });
        cbLanguage.setSelectedItem(I18n.locale());
        cbLanguage.addActionListener(e -> changeLanguage((Locale) cbLanguage.getSelectedItem()));
        cbLanguage.setBounds(138, 12, 180, 24);
        lbLanguage.setLabelFor(cbLanguage);
        contentPane.add(cbLanguage);
    }

    private void buildInfoPanel(JPanel contentPane) {
        JPanel panelInfo = new JPanel();
        panelInfo.setLayout(null);
        panelInfo.setBounds(29, 46, 289, 118);
        infoBorder = BorderFactory.createTitledBorder("");
        panelInfo.setBorder(infoBorder);
        panelInfo.setBackground(Color.WHITE);
        contentPane.add(panelInfo);

        lbHostname = new JLabel();
        lbHostname.setBounds(21, 30, 245, 28);
        lbHostname.setHorizontalAlignment(SwingConstants.LEFT);
        lbHostname.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        panelInfo.add(lbHostname);

        txtHostname = new JTextField(WindowsUtil.getHostName());
        txtHostname.setBounds(21, 59, 245, 34);
        txtHostname.setEditable(false);
        txtHostname.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        lbHostname.setLabelFor(txtHostname);
        panelInfo.add(txtHostname);
    }

    private void buildSettingsPanel(JPanel contentPane) {
        JPanel panelSettings = new JPanel();
        panelSettings.setLayout(null);
        panelSettings.setBackground(Color.WHITE);
        settingsBorder = BorderFactory.createTitledBorder("");
        panelSettings.setBorder(settingsBorder);
        panelSettings.setBounds(29, 191, 289, 163);
        contentPane.add(panelSettings);

        if (mode == AppMode.TRAY && Platform.isWindows() && ServiceControl.isInstalled()) {
            chStartup = new JCheckBox();
            chStartup.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
            chStartup.setBackground(Color.WHITE);
            chStartup.setBounds(20, 30, 259, 23);
            chStartup.setSelected(ServiceControl.isAutoStart());
            chStartup.addActionListener(e -> toggleAutoStart());
            panelSettings.add(chStartup);
        }

        chRequestPassword = new JCheckBox();
        chRequestPassword.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        chRequestPassword.setBackground(Color.WHITE);
        chRequestPassword.setBounds(20, 56, 259, 23);
        chRequestPassword.setSelected(AppStorage.settings().isRequestPassword());
        chRequestPassword.addActionListener(e -> {
            Settings settings = AppStorage.settings();
            settings.setRequestPassword(chRequestPassword.isSelected());
            txtPassword.setEnabled(chRequestPassword.isSelected());
            save(settings);
        });
        panelSettings.add(chRequestPassword);

        lbPassword = new JLabel();
        lbPassword.setBounds(20, 92, 259, 18);
        panelSettings.add(lbPassword);

        txtPassword = new JPasswordField();
        txtPassword.setFont(new Font("Tahoma", Font.PLAIN, 13));
        txtPassword.setBounds(20, 111, 248, 28);
        txtPassword.setColumns(10);
        txtPassword.setText(AppStorage.settings().getDecryptPassword());
        txtPassword.setEnabled(chRequestPassword.isSelected());
        txtPassword.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                Settings settings = AppStorage.settings();
                settings.setPassword(EncryptUtil.encrypt(new String(txtPassword.getPassword())));
                save(settings);
            }

        });
        lbPassword.setLabelFor(txtPassword);
        panelSettings.add(txtPassword);
    }

    private void buildFooter(JPanel contentPane) {
        lbVersion = new JLabel();
        lbVersion.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        lbVersion.setBounds(31, 362, 108, 23);
        contentPane.add(lbVersion);

        btnUpdates = new JButton();
        btnUpdates.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
        btnUpdates.setBounds(141, 362, 177, 23);
        btnUpdates.addActionListener(e -> ROBOT.openWebPage(UPDATES_URL));
        contentPane.add(btnUpdates);
    }

    private void changeLanguage(Locale locale) {
        if (locale == null || locale.equals(I18n.locale())) {
            return;
        }
        I18n.setLocale(locale);

        Settings settings = AppStorage.settings();
        settings.setLanguage(locale.toLanguageTag());
        save(settings);

        applyTexts();
    }

    private void applyTexts() {
        lbLanguage.setText(I18n.t("language.label"));
        infoBorder.setTitle(I18n.t("info.border"));
        lbHostname.setText(I18n.t("info.hostname"));
        txtHostname.setToolTipText(I18n.t("info.hostname.tooltip"));
        settingsBorder.setTitle(I18n.t("settings.border"));
        if (chStartup != null) {
            chStartup.setText(" " + I18n.t("settings.startup"));
            chStartup.setToolTipText(I18n.t("settings.startup.tooltip"));
        }
        chRequestPassword.setText(I18n.t("settings.requirePassword"));
        lbPassword.setText(I18n.t("settings.password"));
        lbVersion.setText(I18n.t("label.version", appVersion()));
        btnUpdates.setText(I18n.t("button.updates"));

        if (menuOpen != null) {
            menuOpen.setLabel(I18n.t("tray.open"));
            menuExit.setLabel(I18n.t("tray.exit"));
        }

        updateTitle();
        getContentPane().repaint();
    }

    private void updateTitle() {
        String title = I18n.t("app.title");
        String status = serviceStatusKey == null ? null : I18n.t(serviceStatusKey);
        setTitle(status == null ? title : title + " (" + status + ")");
        if (trayIcon != null) {
            trayIcon.setToolTip(status == null ? "PController" : "PController - " + status);
        }
    }

    private static String appVersion() {
        String version = System.getProperty("jpackage.app-version");
        if (version == null) {
            version = PControllerGUI.class.getPackage().getImplementationVersion();
        }
        return version != null ? version : "dev";
    }

    void initApplication() throws AWTException {

        if (!SystemTray.isSupported()) {
            return;
        }

        tray = SystemTray.getSystemTray();

        PopupMenu popup = new PopupMenu();

        menuOpen = new MenuItem();
        menuOpen.addActionListener(e -> showApplication());
        popup.add(menuOpen);

        menuExit = new MenuItem();
        menuExit.addActionListener(e -> closeApplication());
        popup.add(menuExit);

        trayIcon = new TrayIcon(trayImage(), "PController", popup);
        trayIcon.setImageAutoSize(true);
        trayIcon.addActionListener(e -> showApplication());

        tray.add(trayIcon);

        setVisible(false);

        applyTexts();

        trayIcon.displayMessage(I18n.t("tray.welcome.title"),
                I18n.t("tray.welcome.text", WindowsUtil.getHostName()), TrayIcon.MessageType.NONE);
    }

    void closeApplication() {
        if (closing) {
            return;
        }
        closing = true;

        if (threadWifi != null) {
            threadWifi.interrupt();
        }

        if (mode == AppMode.TRAY && ServiceControl.isInstalled()) {
            setVisible(false);
            if (tray != null && trayIcon != null) {
                tray.remove(trayIcon);
            }
            Thread stopper = new Thread(() -> {
                ServiceControl.stop();
                System.exit(0);
            }, "service-stop");
            stopper.start();
            return;
        }

        System.exit(0);
    }

    void showApplication() {
        setVisible(true);
        setExtendedState(JFrame.NORMAL);
        toFront();
    }

    public void init() throws InterruptedException {
        if (mode.runsServer()) {
            principalThread = new PrincipalThread();
            threadWifi = new Thread(principalThread);
            threadWifi.start();
        }

        if (mode == AppMode.TRAY) {
            DatagramSocket bridge = TrayBridge.bind();
            if (bridge == null) {
                System.exit(0);
            }
            TrayBridge.listen(bridge);

            if (ServiceControl.isInstalled()) {
                if (logonLaunch && !ServiceControl.isAutoStart()) {
                    System.exit(0);
                }
                startService();
            }
            startServiceStatusMonitor();
        }
    }

    private static Image trayImage() {
        URL url = PControllerGUI.class.getResource(TRAY_IMAGE);
        return url != null ? Toolkit.getDefaultToolkit().getImage(url) : null;
    }

    private void save(Settings settings) {
        if (!AppStorage.saveSettingsData(settings)) {
            JOptionPane.showMessageDialog(this,
                    I18n.t("error.saveSettings", AppStorage.getSettingsFile()),
                    I18n.t("error.title"), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void startService() {
        new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() {
                return ServiceControl.start();
            }

            @Override
            protected void done() {
                updateServiceStatus();
            }
        }.execute();
    }

    private void startServiceStatusMonitor() {
        Timer timer = new Timer(5000, e -> updateServiceStatus());
        timer.setInitialDelay(0);
        timer.start();
    }

    private void updateServiceStatus() {
        if (!ServiceControl.isInstalled()) {
            serviceStatusKey = "status.notInstalled";
        } else {
            serviceStatusKey = ServiceControl.isRunning() ? "status.running" : "status.stopped";
        }
        updateTitle();

        if (chStartup != null && chStartup.isEnabled()) {
            chStartup.setSelected(ServiceControl.isAutoStart());
        }
    }

    private void toggleAutoStart() {
        boolean enable = chStartup.isSelected();
        chStartup.setEnabled(false);
        new SwingWorker<ServiceControl.Result, Void>() {
            @Override
            protected ServiceControl.Result doInBackground() {
                return ServiceControl.setAutoStart(enable);
            }

            @Override
            protected void done() {
                ServiceControl.Result result;
                try {
                    result = get();
                } catch (Exception e) {
                    result = ServiceControl.Result.FAILED;
                }
                if (result == ServiceControl.Result.FAILED) {
                    JOptionPane.showMessageDialog(PControllerGUI.this, I18n.t("error.service"),
                            I18n.t("error.title"), JOptionPane.ERROR_MESSAGE);
                }
                chStartup.setEnabled(true);
                updateServiceStatus();
            }
        }.execute();
    }

}
