/*
 * Plugs the application's user database into an Apache FtpServer as its user manager. Lookups,
 * existence checks and the name list all go through AccessUserDao, and any SQLException is wrapped
 * in an FtpException. Saving and deleting users through FTP are always refused. Logins are limited
 * to a username and password, which are checked with ShaPasswordEncryptor against the stored hash.
 */
package sk.dorvedor.slideshow.ftp;

import java.sql.SQLException;

import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.usermanager.AnonymousAuthentication;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.AbstractUserManager;

import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.enums.UserRole;

/**
 * UserManager implementation for FTP that checks user data from database.
 */
public class FtpUserManager extends AbstractUserManager {

    public FtpUserManager() {
        // "root" is passed to the base class as the administrator name. The encryptor passed here
        // is the one authenticate later gets back from getPasswordEncryptor.
        super("root", ShaPasswordEncryptor.INSTANCE);
    }

    @Override
    public User getUserByName(String name) throws FtpException {
        try {
            return AccessUserDao.getInstance().getByUsername(name);
        } catch (SQLException ex) {
            throw new FtpException(ex);
        }
    }

    @Override
    public String[] getAllUserNames() throws FtpException {
        try {
            return AccessUserDao.getInstance().getAllUserNames();
        } catch (SQLException ex) {
            throw new FtpException(ex);
        }
    }

    @Override
    public void delete(String username) throws FtpException {
        // Users are managed only in the database, so FTP commands can never change them.
        throw new FtpException("Deleting users is not allowed.");
    }

    @Override
    public void save(User user) throws FtpException {
        throw new FtpException("Editing users is not allowed");
    }

    @Override
    public boolean doesExist(String name) throws FtpException {
        try {
            return AccessUserDao.getInstance().doesExist(name);
        } catch (SQLException ex) {
            throw new FtpException(ex);
        }
    }

    @Override
    public User authenticate(Authentication authentication) throws AuthenticationFailedException {
        if (authentication instanceof UsernamePasswordAuthentication) {
            UsernamePasswordAuthentication auth = (UsernamePasswordAuthentication) authentication;
            AccessUser user;
            try {
                // A database failure is reported as a failed login, and the SQL details are not
                // passed to the FTP client.
                user = AccessUserDao.getInstance().getByUsername(auth.getUsername());
            } catch (SQLException ex) {
                throw new AuthenticationFailedException("Can't connect to database");
            }
            // Unknown users, users with the MENU_ONLY role and wrong passwords all get the same
            // message, so the client cannot tell which check failed.
            if (user == null || user.getRole() == UserRole.MENU_ONLY
                    || !getPasswordEncryptor().matches(auth.getPassword(), user.getPassword())) {
                throw new AuthenticationFailedException("Wrong username or password");
            }
            return user;
        } else if (authentication instanceof AnonymousAuthentication) {
            throw new AuthenticationFailedException("Anonymous access is not allowed");
        } else {
            throw new AuthenticationFailedException("No authentication entered");
        }
    }
}
