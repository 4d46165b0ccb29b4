package atg.rest.app;

import atg.droplet.DropletFormHandler;

/** The login form as a DropletFormHandler. */
public class FormDropletHandler extends FormLoginHandler implements DropletFormHandler {
}
