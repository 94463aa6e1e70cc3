/*
 * Shows the GATT layout of one advertised BLE device as an expandable tree of services,
 * characteristics and descriptors. onCreate reads the device from the intent, fills the header
 * rows and calls connect, which creates a fresh BleServiceManager and assigns its listeners. The
 * gatt listener then drives the sequence of search, found, connect, connected and discover; on
 * discovery it saves the service list and drops the link, so the tree is built only when the close
 * event arrives. A missed search or exhausted retries replace the tree frame with a no-connection
 * layout, and the shared progressLayout panel is updated through setMessage and hidden through
 * HideProgressTask.
 */
package com.brinotor.mbscanner.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ble.AdvertisementData;
import app.ble.BleServiceManager;
import app.ble.HexUtils;
import app.ble.LabelTables;
import app.ble.scan.CharacteristicNodeProvider;
import app.ble.scan.DescriptorNodeProvider;
import app.ble.scan.ServiceNodeProvider;
import app.ble.scan.ShowProgressRunnable;
import app.theme.ThemedActivity;

import common.text.HtmlFormatter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.brinotor.mbscanner.R;
import com.brinotor.mbscanner.blau_ble.BlauService;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.List;

public class BleDeviceActivity extends ThemedActivity {
    /**
     * Advertisement passed in by the intent; its address is the target for both scanning and
     * connecting, and onCreate finishes the activity when it is missing.
     */
    public AdvertisementData device;
    /**
     * Replaced on each connect call after the previous one is disconnected, so only the newest
     * manager carries this activity's listeners.
     */
    public BleServiceManager connectionManager;
    public AdView adView;

    public TextView nameText;
    public TextView macText;
    public TextView companyText;

    /**
     * Retry budget consumed by the istError branch; connect resets it, while retries started
     * inside the listener keep the current count.
     */
    public int attemptsLeft;
    /**
     * Filled in the istDiscovered branch and read in the istClosed branch, so it holds the list
     * from the most recent discovery.
     */
    public List<BluetoothGattService> services;
    public BluetoothGattCharacteristic selectedCharacteristic;

    /**
     * Progress panel whose message row setMessage rewrites and which HideProgressTask hides;
     * onCreate looks it up before calling connect, so every callback can reach it.
     */
    public View progressLayout;

    /**
     * Null until the first tree is built, which is why the collapse and expand menu actions check
     * it first.
     */
    public AndroidTreeView treeManager;

    /**
     * Static so the listener's anonymous classes can pass the activity explicitly; it resolves the
     * string resource and writes it into the panel's message view.
     */
    public static void setMessage(BleDeviceActivity instance, int msgResource) {
        TextView msg = instance.progressLayout.findViewById(R.id.message);
        msg.setText(instance.getString(msgResource));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // activity inicializada
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_device);
        
        // configurar la barra de herramientas
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // inicializar el layout
        Intent intent = getIntent();
        // Without this extra, device stays null and the else branch closes the activity, so no
        // manager is ever created.
        if (intent.hasExtra("BLAUDEVICE")) {
            device = (AdvertisementData) intent.getSerializableExtra("BLAUDEVICE");
        }

        if (device != null) {
            // asociar el anuncio
            adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            // obtener las vistas
            nameText = findViewById(R.id.devicename);
            macText = findViewById(R.id.macaddress);
            companyText = findViewById(R.id.acompany);
            progressLayout = findViewById(R.id.progresslayout);
            // ocultar el progreso
            runOnUiThread(new HideProgressTask(this));
            // actualizar los datos
            nameText.setText(HexUtils.fromHtml(new StringBuilder().append("<b>NAME: </b><big>").append(device.getDisplayName()).append("</big>").toString()));
            // Header rows are built as HTML so that each label is bold; the name row also wraps
            // the display name in big text.
            macText.setText(HexUtils.fromHtml(new StringBuilder().append("<b>MAC: </b>").append(device.address).toString()));
            // The company id is shown as four upper-case hex digits padded with zeros, for example
            // 76 becomes 0x004C, followed by the name looked up for that same id.
            int companyId = device.getCompanyId();
            companyText.setText(HexUtils.fromHtml(new StringBuilder()
                    .append("<b>ID: </b><small>0x")
                    .append(String.format("%04X", companyId))
                    .append("</small> ")
                    .append(device.getCompanyName(companyId)).toString()));
            // conectar con el dispositivo
            this.connect();
        } else {
            // no hay dispositivo seleccionado, salir
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ble, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every branch falls through to the superclass call, whose result is what this method
        // returns.
        switch(menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            // Collapse and expand do nothing until a tree exists.
            case R.id.action_collapse:
                if (treeManager != null) {
                    // colapsar todos los items
                    treeManager.collapseAll();
                }
                break;
            case R.id.action_expand:
                if (treeManager != null) {
                    // expandir todos los items
                    treeManager.expandAll();
                }
                break;

            // Scanning again restarts the whole sequence with a new manager and a fresh retry
            // budget, and a successful run rebuilds the tree.
            case R.id.action_scan:
                this.connect();
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onDestroy() {
        // Desactiva el servicio de conexión
        if (connectionManager != null) {
            // Releases the connection manager before teardown; it is null only when onCreate
            // finished early without a device.
            connectionManager.disconnect();
        }
        super.onDestroy();
    }

    public final void connect() {
       // Two attempts in total: each failure (istError) decrements first and retries only while the
       // count is still above zero, so 2 gives one retry, then the no-connection layout.
       this.attemptsLeft = 2;
       // The panel is requested before the manager is created, so it is in place when the first
       // state messages arrive through setMessage.
       this.runOnUiThread(new ShowProgressRunnable(this));

        // soltar el gestor anterior antes de crear uno nuevo
        if (connectionManager != null) {
            // Releasing the old manager first means only one manager's listeners drive the panel
            // and the tree.
            connectionManager.disconnect();
        }
        // crear un gestor de conexión nuevo
        connectionManager = new BleServiceManager(this.activity, this.device.address);
        // Once the service is bound, the search for this device starts.
        connectionManager.ensureCallbacks().serviceListener = new BleServiceManager.ServiceListener() {
            @Override
            public void onServiceConnected() {
                // The scan receives both the advertisement and its address; results come back
                // through the gatt listener as state changes.
                connectionManager.service.scanByAddress(device, device.address);
            }
        };
        // listener de cambios de estado de la conexión
        connectionManager.ensureCallbacks().gattListener = new BleServiceManager.GattListener() {
            @Override
            public void onGattUpdate(BlauService.ConnectionState state, int errorCode) {
                // Message states only rewrite the panel, while found, connected, discovered,
                // disconnected and closed each make the next call that moves the sequence forward.
                switch (state) {
                    case istPermissions:
                        setMessage(BleDeviceActivity.this, R.string.obtaining_permissions);
                        break;
                    case istSearching:
                        // buscando...
                        setMessage(BleDeviceActivity.this, R.string.searching);
                        break;
                    case istFound:
                        // On a match the scanner is stopped before connecting to the address
                        // stored in the manager.
                        if (connectionManager.service != null) {
                            connectionManager.service.stopScanner();
                            connectionManager.service.connect(connectionManager.deviceAddress);
                        }
                        break;
                    case istNotFound:
                        // desconectar
                        connectionManager.disconnect();
                        BleDeviceActivity.this.hideProgress();
                        // mostrar el layout sin ble
                        BleDeviceActivity.showNoBleLayout(BleDeviceActivity.this);
                        break;
                    case istConnecting:
                        // conectando...
                        setMessage(BleDeviceActivity.this, R.string.connecting);
                        break;
                    case istConnected:
                        // conectado
                        setMessage(BleDeviceActivity.this, R.string.connected);
                        // descubrir los servicios
                        if (connectionManager.service != null) {
                            // The result of discovery comes back later as istDiscovered.
                            connectionManager.service.discoverServices();
                        }
                        break;
                    // Services are copied into the field before the link is dropped, because
                    // istClosed builds the tree from this field after disconnection.
                    case istDiscovered:
                        if (connectionManager.service != null) {
                            // guardar la lista de servicios
                            BleDeviceActivity.this.services = connectionManager.service.getGatt()
                                .getServices();
                            connectionManager.service.disconnect();
                        }
                        break;
                    case istDisconnecting:
                        // desconectando...
                        setMessage(BleDeviceActivity.this, R.string.disconnecting);
                        break;
                    case istDisconnected:
                        // desconectado definitivamente
                        BleDeviceActivity.this.setMessage(BleDeviceActivity.this, R.string.disconnected);
                        if (connectionManager.service != null) {
                            connectionManager.service.close();
                        }
                        break;
                    // Reached after istDiscovered's disconnect; the tree is built from
                    // the services saved there.
                    case istClosed:
                        // The manager is released before building, so the tree is shown once no
                        // connection is held.
                        connectionManager.disconnect();
                        // construir el árbol y ocultar el progreso
                        BleDeviceActivity.this.buildServiceTree(BleDeviceActivity.this.services);
                        BleDeviceActivity.this.hideProgress();
                        break;
                    case istError:
                        // The retry calls the manager's own connect rather than this.connect, so
                        // the same manager and listeners are reused and attemptsLeft is not reset.
                        connectionManager.disconnect();
                        // reintentar la conexión
                        BleDeviceActivity.this.attemptsLeft--;
                        if (BleDeviceActivity.this.attemptsLeft > 0) {
                            BleDeviceActivity.this.connectionManager.connect();
                        } else {
                            BleDeviceActivity.this.hideProgress();
                            // mostrar el layout sin ble
                            BleDeviceActivity.showNoBleLayout(BleDeviceActivity.this);
                        }
                        break;
                    default:
                        // ignorar todos estos eventos
                        break;
                }
            }
        };
        // Characteristic data is not shown here.
        connectionManager.ensureCallbacks().characteristicListener = new BleServiceManager.CharacteristicListener() {
            @Override
            public void onDataAvailable() {
            }
        };
        // conectar con el dispositivo
        connectionManager.connect();
    }



    /**
     * Clears whatever the tree frame holds, an earlier tree or message, and puts the no-connection
     * view in its place; both failure branches call it right after hideProgress.
     */
    public static void showNoBleLayout(BleDeviceActivity instance) {
        // Inflated without a parent, so the view is attached only by the addView call below.
        View noConnectionLayout = instance.getLayoutInflater().inflate(R.layout.no_ble_connect, null);
        ViewGroup treeView = instance.findViewById(R.id.treeview);
        treeView.removeAllViews();
        // añadir el layout sin conexión existente
        treeView.addView(noConnectionLayout);
    }

    public final void hideProgress() {
        // Goes through runOnUiThread so callers on any thread can hide the panel.
        runOnUiThread(new HideProgressTask(this));
    }

    /**
     * Builds a three-level tree from the given list, which must be non-null because it is iterated
     * directly; the previous tree view is discarded and the new one is shown fully expanded.
     */
    public final void buildServiceTree(List<BluetoothGattService> services) {
        TreeNode treeRoot = new TreeNode(null);
        // obtener la raiz del árbol
        {
            // Climbs parent links to the topmost node, which becomes the node every service is
            // added to.
            while(treeRoot.getParent() != null) {
                treeRoot = treeRoot.getParent();
            }
        }

        // añadir todos los servicios a la raiz
        for (BluetoothGattService service : services) {
            ServiceNodeProvider.ServiceNode serviceModel = new ServiceNodeProvider.ServiceNode();
            // The short key is characters 4 to 7 of the canonical UUID string, upper-cased and
            // prefixed with 0x; for example 0000abcd-0000-1000-8000-00805f9b34fb gives 0xABCD,
            // which is looked up in the services table with a fixed fallback name.
            String originalUuid = service.getUuid().toString();
            String shortDesc = new StringBuilder().append("0x")
                    .append(originalUuid.substring(4, 8).toUpperCase())
                    .toString();
            serviceModel.name = LabelTables.services.containsKey(shortDesc) ?
                                 LabelTables.services.get(shortDesc) :
                                 "Unknown Service";
            serviceModel.uuid = originalUuid;
             // define layout and the view holder
            TreeNode serviceNode = new TreeNode(serviceModel);
            // Each node gets its own provider instance, which renders the model stored in that
            // node.
            serviceNode.setViewHolder(new ServiceNodeProvider(this));
            // añadir las características al dispositivo
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                CharacteristicNodeProvider.CharacteristicNode model = new CharacteristicNodeProvider.CharacteristicNode();
                // Same short-key scheme as for services, checked against the characteristics
                // table.
                originalUuid = characteristic.getUuid().toString();
                shortDesc = new StringBuilder().append("0x")
                        .append(originalUuid.substring(4, 8).toUpperCase())
                        .toString();
                model.name = LabelTables.characteristics.containsKey(shortDesc) ?
                        LabelTables.characteristics.get(shortDesc) : "Unknown characteristic";
                model.uuid = originalUuid;
                int properties = characteristic.getProperties();
                // Set property flags are appended in a fixed order with " / " between them; for
                // example READ plus NOTIFY gives NOTIFY / READ, and with no flag set the string
                // stays empty.
                String html = "";
                if ((properties & BluetoothGattCharacteristic.PROPERTY_BROADCAST) > 0) {
                    html += "BROADCAST";
                }
                if ((properties & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) > 0) {
                    if (!html.equals("")) { html += " / "; }
                    html += "EXTENDED";
                }
                if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                    if (!html.equals("")) { html += " / "; }
                    html += "INDICATE";
                }
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    if (!html.equals("")) { html += " / "; }
                    html += "NOTIFY";
                }
                if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                    if (!html.equals("")) { html += " / "; }
                    html += "READ";
                }
                if ((properties & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) > 0) {
                    if (!html.equals("")) { html += " / "; }
                    html += "SIGNED WRITE";
                }
                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    if (!html.equals("")) { html += " / "; }
                    html += "WRITE";
                }
                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    if (!html.equals("")) { html += " / "; }
                    html += "WRITE NO RESPONSE";
                }
                // The joined flags are colorized with the special color and then formatted before
                // the PROPERTIES prefix is added.
                model.text = new StringBuilder().append("PROPERTIES: ")
                    .append(HtmlFormatter.formatValue(HtmlFormatter.colorize(activity, html, R.color.html_special_color)))
                    .toString();
                TreeNode characteristicNode = new TreeNode(model);
                characteristicNode.setViewHolder(new CharacteristicNodeProvider(this));
                serviceNode.addChild(characteristicNode);
                // añadir los descriptores a la característica
                for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                    DescriptorNodeProvider.DescriptorNode dmodel = new DescriptorNodeProvider.DescriptorNode();
                    // Same short-key scheme again, checked against the descriptors table.
                    originalUuid = descriptor.getUuid().toString();
                    shortDesc = new StringBuilder().append("0x")
                            .append(originalUuid.substring(4, 8).toUpperCase())
                            .toString();
                    dmodel.name = LabelTables.descriptors.containsKey(shortDesc) ?
                            LabelTables.descriptors.get(shortDesc) : "Unknown descriptor";
                    dmodel.uuid = originalUuid;
                    TreeNode descriptorNode = new TreeNode(dmodel);
                    descriptorNode.setViewHolder(new DescriptorNodeProvider(this));
                    // añadir el descriptor a la característica
                    characteristicNode.addChild(descriptorNode);
                }
                // The arrow icon marks characteristics that have descriptors to expand; those
                // without any get the descriptor icon.
                model.iconResId = characteristicNode.getChildren().size() > 0 ?
                        R.drawable.ic_arrow_drop_down_black_24dp : R.drawable.ic_descriptor_24dp;
            }
            // The same rule applies to services, based on how many characteristics were added.
            serviceModel.iconResId = serviceNode.getChildren().size() > 0 ?
                                      R.drawable.ic_arrow_drop_down_black_24dp :
                                      R.drawable.ic_descriptor_24dp;
            // añadir el servicio a la raiz
            treeRoot.addChild(serviceNode);
        }
        // construir el gestor del treeview en base a la raiz
        treeManager = new AndroidTreeView(this, treeRoot);
        // asociar con el view node
        ViewGroup treeView = findViewById(R.id.treeview);
        // limpiar el treeview
        treeView.removeAllViews();
        // asociar el gestor al layout
        treeView.addView(treeManager.getView());
        // Expanding happens only after the container is added to the tree frame.
        // expandir todos los items
        treeManager.expandAll();
    }
}
