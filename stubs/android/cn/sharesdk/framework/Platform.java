// Stand-in for the outside share service's Platform type (one share target); the app only passes it around.
package cn.sharesdk.framework;

public abstract class Platform {
}
