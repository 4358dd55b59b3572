/**
 * Shows a trial notice configured by app properties 10, 11 and 12, and counts launches in the
 * one-byte record "pc". Past the launch limit state becomes 1, and handleEvent can set it to 0, 1
 * or 2 later. poll builds three menus on demand, shows the one indexed by state and passes later
 * input to it. Button actions either return 4 to the caller, which discards the menus, or open the
 * link and shut the app down.
 */
public final class TrialNag implements Runnable
{
    Menu currentMenu;
    private Menu[] menus;
    private String linkUrl;
    /**
     * Index into menus: 0 is the plain notice, 1 is used once over the limit, and 2 is set by
     * event 4.
     */
    int state = 0;
    int spare;
    int delayMillis;
    boolean waiting;
    private int usageCount;
    private int limit;
    private boolean linkEnabled;
    boolean enabled;
    boolean exiting;

    public TrialNag() {
        super();
        linkUrl = Platform.getAppProperty(10);
        // Without property 10 the notice is off; the value "nolink" keeps it on but hides the
        // link.
        enabled = (linkUrl != null);
        linkEnabled = !"nolink".equals(linkUrl);
        String delayText;
        if ((delayText = Platform.getAppProperty(11)) != null) {
            // Seconds become milliseconds, so "5" gives 5000; a non-numeric value makes parseInt
            // throw.
            delayMillis = Integer.parseInt(delayText) * 1000;
        }
        String limitText;
        if ((limitText = Platform.getAppProperty(12)) != null)
        {
            limit = Integer.parseInt(limitText);

            if (limit != 0) {
                // Count the launches in a one-byte record
                byte[] counter;
                if ((counter = Platform.loadRecord("pc")) != null) {
                    usageCount = counter[0];
                }
                else {
                    counter = new byte[1];
                }
                // Each construction adds one launch. The count is stored as one signed byte, so it
                // stops at 127 rather than wrap to a negative count.
                usageCount = Math.min(usageCount + 1, 127);
                counter[0] = (byte)usageCount;
                Platform.saveRecord("pc", counter, 1);
                // With limit 5, the sixth launch gives usageCount 6 and starts in state 1.
                if (usageCount > limit) {
                    state = 1;
                }
            }
        }
    }

    public final boolean handleEvent(int param) {
        if (!enabled) {
            return false;
        }
        // Event 2 re-derives state from the count, event 4 switches to menu 2, and any other event
        // returns false.
        if (param == 2) {
            Platform.refresh();
            if (usageCount > limit) {
                state = 1;
            }
            else {
                state = 0;
            }
            return true;
        }
        if (param == 4) {
            waiting = false;
            state = 2;
            return true;
        }
        return false;
    }

    /**
     * Returns 2 when disabled, 4 when a button asks to continue, and 0 otherwise.
     */
    public final int poll(int param) {
        if (!enabled) {
            return 2;
        }
        if (exiting) {
            return 0;
        }
        int returnCode = 0;

        if (menus == null) {
            buildMenus();
        }

        // A menu is shown on the first poll after state changes, and only later polls pass input
        // to it.
        if (currentMenu != null && currentMenu == menus[state]) {

            int[] reply = currentMenu.handle(param);
            if (reply != null) {

                // Actions 1 and 5 return 4, 24 opens the link and exits, and 6 exits.
                if (reply[1] == 1) {

                    waiting = true;
                    returnCode = 4;
                }
                else if (reply[1] == 24) {

                    Midlet.openUrl(linkUrl);
                    exiting = true;
                }
                else if (reply[1] == 5) {

                    waiting = true;
                    returnCode = 4;
                }
                else if (reply[1] == 6) {

                    exiting = true;
                }
            }
        }
        else {

            currentMenu = menus[state];
            currentMenu.show();
        }
        // Menus are dropped so the next poll rebuilds them from the current count.
        if (returnCode != 0) {
            state = 0;
            Platform.closeMenu();
            currentMenu = null;
            menus = null;
        }
        // Runs only on the poll that sets exiting, because later polls return 0 before reaching
        // here; exceptions from destroyApp are ignored.
        if (exiting) {
            try {
                Midlet.instance.destroyApp(false);
            }
            catch (Exception ex) {}
        }
        return returnCode;
    }

    public final void run() {
    }

    public final void buildMenus() {

        String mainMessage = Platform.getText(196633);
        String statusText;
        if (limit > 0) {

            // The launches left are limit - usageCount + 1, so limit 5 and count 3 show 3; past
            // the limit this reaches zero or below.
            mainMessage = mainMessage + "\\n" + Platform.format(Platform.getText(196634), new String[] { new StringBuffer().append("").append(limit - usageCount + 1).toString() });
            if (usageCount > limit) {
                statusText = Platform.getText(196635);
            }
            else {
                statusText = Platform.getText(196636);
            }
        }
        else {
            statusText = Platform.getText(196636);
        }

        String startLabel;
        String endLabel;
        if (linkEnabled) {

            Platform.addCommand(24, 196637, null, 0);

            startLabel = statusText + "\\n" + Platform.getText(196638);

            endLabel = Platform.getText(196639);
        }
        else {
            endLabel = Platform.getText(196640);

            startLabel = statusText + "\\n" + endLabel;
        }

        // Each menu has one button; actions[1] is 6 on menu 1 and on menu 2 when over the limit,
        // otherwise 5 on menu 2, and actions[0] is 24 only with a link.
        menus = new Menu[3];
        String okLabel = Platform.getText(196641);

        menus[0] = new Menu();
        menus[0].setup(1, 2, 0);
        menus[0].addButton(okLabel, null, 1);
        menus[0].addText(1, 1, mainMessage, null, 0);
        menus[0].actions[0] = 1;

        menus[0].layout(Platform.screenWidth(), Platform.screenHeight(), false);

        menus[1] = new Menu();
        menus[1].setup(1, 2, 0);
        menus[1].addButton(okLabel, null, 1);
        menus[1].addText(1, 1, startLabel, null, 0);

        if (linkEnabled) {
            menus[1].actions[0] = 24;
        }
        menus[1].actions[1] = 6;
        menus[1].layout(Platform.screenWidth(), Platform.screenHeight(), false);

        menus[2] = new Menu();
        menus[2].setup(1, 2, 0);
        menus[2].addButton(okLabel, null, 1);
        menus[2].addText(1, 1, endLabel, null, 0);

        if (linkEnabled) {
            menus[2].actions[0] = 24;
        }

        if (usageCount > limit) {
            menus[2].actions[1] = 6;
        }
        else {
            menus[2].actions[1] = 5;
        }

        menus[2].layout(Platform.screenWidth(), Platform.screenHeight(), false);
    }

    public final String getStatusText() {
        if (!enabled) {
            return null;
        }
        return Platform.getText(40);
    }
}
