// Bootstrap settings of the Android client, read by AndroidSessionAuth.readBootstrapString.
window.GalreTraAndroidConfig = {
  licenseKey: 'PUT-CUSTOMER-LICENSE-KEY-HERE',
  configApiUrl: 'http://localhost:8088/android-config.php'
};
