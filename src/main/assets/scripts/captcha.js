if ('setSecretKey' in window) {
    setSecretKey(Android.getSecretKey());
}
