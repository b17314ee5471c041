package droid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import models.Settings;
import utils.AppMode;
import utils.AppStorage;
import utils.EncryptUtil;
import utils.I18n;
import utils.JsonUtil;
import utils.WindowsUtil;

/* The settings window, built as Main builds it, over a settings.json of its own */
class SettingsWindowTest {

    Path settingsFile;

    @BeforeEach
    void home(org.junit.jupiter.api.TestInfo test) throws Exception {
        System.setProperty("user.home", Harness.home(test.getTestMethod().get().getName()).toString());
        settingsFile = AppStorage.getSettingsFile().toPath();
        AppMode.set(AppMode.STANDALONE);
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", Harness.ROOT.toString());
    }

    @Test
    void firstStartWritesDefaultsAndBrokenFileGivesDefaults() throws Exception {
        AppStorage.settings();
        assertEquals("{\"requestPassword\":false}", Files.readString(settingsFile));

        Thread.sleep(20);
        Files.writeString(settingsFile, "{\"requestPassword\":tru");
        assertFalse(AppStorage.settings().isRequestPassword());
        assertFalse(find(open(), JCheckBox.class).get(0).isSelected());
    }

    @Test
    void passwordIsSavedEncryptedAndShownAtTheNextStart() throws Exception {
        PControllerGUI gui = open();
        JPasswordField field = find(gui, JPasswordField.class).get(0);
        EventQueue.invokeAndWait(() -> {
            gui.setVisible(true);
            find(gui, JCheckBox.class).get(0).doClick();
        });
        try {
            String id = Harness.window(gui.getTitle());
            Harness.activate(id, gui.getTitle(), gui::isFocused, () -> Harness.run("xdotool", "windowactivate", id));
            EventQueue.invokeAndWait(field::requestFocusInWindow);
            Harness.await(field::isFocusOwner);
            Harness.run("xdotool", "type", "s3cret");
            Harness.await(() -> "s3cret".equals(AppStorage.settings().getDecryptPassword()));
        } finally {
            EventQueue.invokeAndWait(gui::dispose);
        }
        String json = Files.readString(settingsFile);
        assertFalse(json.contains("s3cret"), json);
        Settings saved = JsonUtil.toObject(json, Settings.class);
        assertTrue(saved.isRequestPassword());
        assertEquals("s3cret", saved.getDecryptPassword());

        PControllerGUI next = open();
        assertTrue(find(next, JCheckBox.class).get(0).isSelected());
        assertEquals("s3cret", new String(find(next, JPasswordField.class).get(0).getPassword()));
    }

    @Test
    void everyTextIsFilledAndFollowsTheChosenLanguage() throws Exception {
        AppStorage.saveSettingsData(new Settings(false, null));
        PControllerGUI gui = open();
        List<String> english = texts(gui);
        for (String text : english) {
            assertFalse(text.isBlank() || text.matches("[a-z]+(\\.[a-zA-Z]+)+"), text);
        }
        assertEquals(WindowsUtil.getHostName(), find(gui, JTextField.class).get(0).getText());

        EventQueue.invokeAndWait(() -> find(gui, JComboBox.class).get(0).setSelectedItem(Locale.forLanguageTag("pt-BR")));
        List<String> portuguese = texts(gui);
        for (int i = 1; i < english.size(); i++) {
            assertNotEquals(english.get(i), portuguese.get(i));
        }
        assertEquals("pt-BR", AppStorage.settings().getLanguage());
        assertEquals(portuguese, texts(open()));

        I18n.init(null);
        Locale system = I18n.locale();
        Settings unsupported = AppStorage.settings();
        unsupported.setLanguage("fr-FR");
        AppStorage.saveSettingsData(unsupported);
        open();
        assertEquals(system, I18n.locale());
        assertTrue(system.equals(Locale.ENGLISH) || !system.getLanguage().equals("en"), system.toString());
    }

    @Test
    void updateButtonOpensTheUpdatesPage() throws Exception {
        Path opened = Harness.browser();
        PControllerGUI gui = open();
        EventQueue.invokeAndWait(() -> find(gui, JButton.class).get(0).doClick());
        Harness.await(() -> Harness.lines(opened).equals(List.of("https://www.remote-app.example/#one")));
    }

    private static PControllerGUI open() throws Exception {
        PControllerGUI[] gui = new PControllerGUI[1];
        EventQueue.invokeAndWait(() -> gui[0] = new PControllerGUI(AppMode.STANDALONE, false));
        return gui[0];
    }

    /* The title, then each label, button, border title and tooltip, in the window's order */
    private static List<String> texts(PControllerGUI gui) {
        List<String> texts = new ArrayList<>(List.of(gui.getTitle()));
        for (JComponent component : find(gui, JComponent.class)) {
            if (component instanceof JLabel) {
                texts.add(((JLabel) component).getText());
            } else if (component instanceof AbstractButton) {
                texts.add(((AbstractButton) component).getText());
            } else if (component.getBorder() instanceof TitledBorder) {
                texts.add(((TitledBorder) component.getBorder()).getTitle());
            }
            if (component.getToolTipText() != null) {
                texts.add(component.getToolTipText());
            }
        }
        return texts;
    }

    /* The window's own components of a type, without the insides of the language box */
    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container && !(component instanceof JComboBox)) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }

}
