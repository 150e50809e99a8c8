/*
 * Loads the doctor list as raw XML and turns it into DoctorShortInfo objects through RxJava
 * chains, using one shared instance. loadRX takes the first reachability state and then picks a
 * source. When offline it reads the cached file; when the cache is missing or at least 60 minutes
 * old it fetches from the server; otherwise it reads the cache. A remote fetch writes the response
 * body into the cache file, and the result is then always read back from that file. The disk file
 * per type is the only state these calls share. loadDoctorShortInfo fetches a single doctor by
 * hash and does not use the cache.
 */
package com.elbetec.praxis_app.doctors.providers;

import android.util.Log;

import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.HttpQueryBuilder;
import com.elbetec.praxis_app.utils.LocalStorage;
import com.elbetec.praxis_app.utils.XMLHelper;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.network.ReachabilityMonitor;
import de.elbetec.libs.common.xml.XmlNode;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

public class DoctorListProvider {
  static String TAG = "doc:: list";

  /**
   * Throws when no cache file exists for the type, so any chain that falls back to the cache fails
   * if nothing was ever saved.
   */
  private String readCachedDoctors(String type, String val) {
    String filename = this.getDoctorsFilename(type);
    if (!LocalStorage.fileExists(filename)) {
      throw new RuntimeException("cannot load doctors");
    }
    return LocalStorage.readString(filename);
  }

  private ObservableSource<String> loadDoctors(String type) {
    // take(1) uses only the current reachability state, so the chain completes instead of
    // reloading on every later connectivity change.
    return ServiceLocator.getInstance().getService(ReachabilityMonitor.class).getState().take(1L).flatMap((state) -> loadWithCachePolicy(type, state));
  }

  /**
   * Returns true after saving the body to the cache. On any failure it either throws (errorThrow
   * true, after logging an analytics event) or returns false, so the caller can fall back to the
   * cache.
   */
  private Boolean fetchDoctorsRemote(boolean errorThrow, String type) throws Exception {
    Exception err = null;

    HttpQueryBuilder params = new HttpQueryBuilder()
      .param("client_id", AppHelper.getString("client_id"));
    Log.d(TAG, "liste: " + type);
    // An empty type means the full list is requested, with no doctor_type filter.
    if (!type.equals("")) {
      params.param("doctor_type", type);
    }

    Response response = NetworkManager.createRequest().auth("doctor").method("get").praxisUrl("doctors/index_short.xml").parameters(
      params
    ).performSync();
    if (response != null && response.isSuccessful()) {
      String data = response.body().string();
      XmlNode xml = XmlNode.parseStringWithCharset(data, "UTF-8");
      if (xml != null) {
        // A well-formed reply can still hold an error element; in that case nothing is cached.
        err = XMLHelper.responseError(xml);
        if (err == null) {
          LocalStorage.saveString(this.getDoctorsFilename(type), data);
          return true;
        }
      } else {
        err = new RuntimeException("cannot parse xml");
      }
    } else if (response != null) {
      err = new RuntimeException(response.message());
      response.close();
    } else {
      err = new RuntimeException(AppHelper.getString("error_server_is_unavailable"));
    }
    if (errorThrow) {
      ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error_by_loading_doctors", "message", err.getMessage());
      throw err;
    }
    return false;
  }

  private String getDoctorsFilename(String type) {
    // For example, type "" gives "doctors.xml" and type "surgeon" gives "doctors_surgeon.xml", so
    // each filter has its own cache.
    return "doctors" + (!type.equals("") ? "_" + type : "") + ".xml";
  }

  /**
   * The nested holder class is loaded on the first getInstance call, and the JVM's class
   * initialisation creates the single instance exactly once.
   */
  private static class InstanceHolder {
    public static final DoctorListProvider instance = new DoctorListProvider();
  }

  public static DoctorListProvider getInstance() {
    return InstanceHolder.instance;
  }

  /**
   * The remote flag is only logged. Success returns the freshly saved file, while failure returns
   * the older cache or, when there is none, the readCachedDoctors error.
   */
  private ObservableSource<String> onRemoteLoaded(String type, Boolean remote) {
    Log.d(TAG, "loaded from internet: " + remote);
    return this.loadLocal(type);
  }

  private ObservableSource<String> loadWithCachePolicy(String type, ReachabilityMonitor.ReachabilityState state) {
    if (!state.isReachable()) {
      return this.loadLocal(type);
    }
    Date lastmod = LocalStorage.getLastmod(this.getDoctorsFilename(type));
    if (lastmod == null) {
      return this.loadRemotely(type, false);
    }
    // For example, a file written 59 minutes ago is reused, and one written 60 minutes ago
    // triggers a remote fetch.
    long min_lastmod = DateHelper.getDateDiff(lastmod, new Date(), TimeUnit.MINUTES);
    Log.d(TAG, "got date diff: " + min_lastmod);
    // use the cached doctor list if it is less than 60 minutes old
    if (min_lastmod < 60) {
      return this.loadLocal(type);
    }
    return this.loadRemotely(type, false);
  }

  private Observable<String> loadLocal(String type) {
    return Observable.just(type).map((value) -> this.readCachedDoctors(type, value));
  }

  private Observable<String> loadRemotely(String type, boolean errorThrow) {
    return Observable.just(type).map((type_alias) -> this.fetchDoctorsRemote(errorThrow, type_alias)).flatMap((remote) -> this.onRemoteLoaded(type, remote));
  }

  /**
   * Passes errorThrow true, so a failed fetch reaches subscribers as an error instead of silently
   * returning stale cached data.
   */
  public Observable<List<DoctorShortInfo>> forceLoadRemotely(String type) {
    DoctorListProvider t = this;
    return t.loadRemotely(type, true).flatMap((xml) -> t.parseRX(xml));
  }

  public Observable<DoctorShortInfo> loadDoctorShortInfo(String doctorHash_id) {
    return Observable.just(doctorHash_id).map((hash) -> {
      Response response = NetworkManager.createRequest().auth("doctor").method("get").praxisUrl("doctors/" + doctorHash_id + ".xml").performSync();

      if (response != null && response.isSuccessful()) {
        XmlNode xml = XmlNode.parseStringWithCharset(response.body().string(), "UTF-8");
        if (xml != null) {
          RuntimeException err = XMLHelper.responseError(xml);
          if (err == null) {
            return DoctorShortInfo.parse(xml);
          }
          throw err;
        }
        throw new RuntimeException("cannot parse xml");
      } else if (response != null) {
        response.close();
        throw new RuntimeException(response.message());
      } else {
        throw new RuntimeException(AppHelper.getString("error_server_is_unavailable"));
      }
    });
  }

  /**
   * If the XML does not parse, the result is an empty list, not an error. Each "doctor" child
   * becomes one list entry.
   */
  private Observable<List<DoctorShortInfo>> parseRX(String xml) {
    return Observable.just(xml).map((x) -> {
      List<DoctorShortInfo> doctorList = new ArrayList<>();
      XmlNode node = XmlNode.parseStringWithCharset(xml, "UTF-8");
      if (node != null) {
        List<XmlNode> doctor_nodes = node.findChildren("doctor");
        Log.d(TAG, "got doctor nodes: " + doctor_nodes.size());
        for (XmlNode doctor : doctor_nodes) {
          DoctorShortInfo di = DoctorShortInfo.parse(doctor);
          doctorList.add(di);
        }
      }
      return doctorList;
    });
  }

  /**
   * Nothing runs until subscription, and the work runs on whatever scheduler the subscriber
   * supplies.
   */
  public Observable<List<DoctorShortInfo>> loadRX(String type) {
    return Observable.just(type)
      .flatMap((t) -> {
        return this.loadDoctors(t);
      })
      .flatMap((xml) -> {
        return this.parseRX(xml);
      });
  }

  private DoctorListProvider() {
    // nothing
  }

  public void clear() {}
}
